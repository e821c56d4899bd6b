/*
 * Expands an LZF-compressed message table from an Android raw resource and builds a main message
 * map plus named submaps from the one buffer. Submaps named after combinations of language, OS and
 * brand fill an ordered candidate list that is passed to the main map's lookForBetterStrings.
 * Escape sequences and the product name are then rewritten in the main map. All work happens in
 * the constructor, and the two getters only read what it leaves behind.
 */
package com.mivilin.ignition.messages;

import android.content.res.Resources;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IGNAMessages
{
    private static FileLogger.Logger logger = FileLogger.getLogger("IGNAMessages");

    private IGNAMessagesSubMap m_Messages;

    private String[] aSubMapNames;

    public IGNAMessages(String sLang, String sBrand, String sProductName, Resources resources){
        boolean bLog = FileLogger.FULL_LOG_ENABLED;
        if (bLog) logger.d("IGNAMessages(" + sLang + "," + sBrand + "," + sProductName + ")");

        try {

            int nDecompSize;
            InputStream inReader = resources.openRawResource(R.raw.messages);

            ByteBuffer aMessagesBin;
            try {
                aMessagesBin = ByteBuffer.allocate(inReader.available());
                aMessagesBin.order(ByteOrder.LITTLE_ENDIAN);

                int nByte;
                while( (nByte = inReader.read()) != -1 ) {
                    aMessagesBin.put((byte)nByte);
                }
            }
            finally {
                inReader.close();
            }

            ((Buffer) aMessagesBin).position(0);
            // The resource starts with a little-endian int giving the expanded size. The buffer's
            // position is then past that int, so unlzf takes every remaining byte as LZF data.
            nDecompSize = aMessagesBin.getInt();
            ByteBuffer aTemp = ByteBuffer.allocate(nDecompSize);
            aTemp.order(ByteOrder.LITTLE_ENDIAN);
            MessageUtil.unlzf(aMessagesBin, aTemp, nDecompSize);
            aMessagesBin = aTemp;
            ((Buffer) aMessagesBin).position(0);

            // The expanded data begins with a submap count, followed by that many NUL-terminated
            // UTF-8 names and then the map contents read below.
            int nSubMaps = aMessagesBin.getInt();
            IGNAMessagesSubMap[] aSubMaps = new IGNAMessagesSubMap[nSubMaps];
            String[] aSubMapNames = new String[nSubMaps];
            this.aSubMapNames = aSubMapNames;
            int i;
            for( i = 0; i < nSubMaps; ++i )
            {
                aSubMapNames[i] = MessageUtil.readUTFString(aMessagesBin);
            }

            // Reduces os.name to a short key, so "Windows 10" becomes "windows". A name matching
            // none of the three tests stays in its lowercased form.
            String sOS = System.getProperty("os.name").toLowerCase();
            if( sOS.indexOf("win") > -1 ) {
                sOS = "windows";
            }
            else if( sOS.indexOf("lnx") > -1 ) {
                sOS = "linux";
            }
            else if( sOS.indexOf("mac") > -1 ) {
                sOS = "maxosx";
            }

            // A brand of "ra" in any case is blanked. With language "en" and OS "windows", the
            // first candidate becomes "en.windows." and the fourth becomes the empty string.
            if( sBrand.equalsIgnoreCase("ra") )
                sBrand = "";

            PairStringSubMap[] sPossibleNames = new PairStringSubMap[]
                {
                    new PairStringSubMap(sLang + "." + sOS + "." + sBrand),
                    new PairStringSubMap(sOS + "." + sBrand),
                    new PairStringSubMap(sLang + "." + sBrand),
                    new PairStringSubMap(sBrand),
                    new PairStringSubMap(sOS + "." + sLang),
                    new PairStringSubMap(sOS),
                    new PairStringSubMap(sLang)
                };

            m_Messages = new IGNAMessagesSubMap(aMessagesBin);
            for( i = 0; i < nSubMaps; i++ )
            {
                aSubMaps[i] = new IGNAMessagesSubMap(aMessagesBin, aSubMapNames[i]);

                // One submap may fill several candidate slots. If two submaps share a name, the
                // later one wins, and slots with no match keep a null map.
                for( int j = 0; j < sPossibleNames.length; j++ )
                {
                    if( aSubMaps[i].name().equals(sPossibleNames[j].name) )
                        sPossibleNames[j].map = aSubMaps[i];
                }
            }

            m_Messages.lookForBetterStrings(sPossibleNames);
            m_Messages.replaceInMessages("\\\\ ", " ");
            // This removal must run before the general newline rewrite below, which would
            // otherwise alter the sequence it looks for.
            m_Messages.replaceInMessages("\\\\n\\\\n\\$e", "");
            m_Messages.replaceInMessages("\\\\n", "\n");

            m_Messages.replaceInMessages("%PRODUCTNAME", sProductName);

        }
        catch (Exception e)   {
            if (bLog) logger.r(e.toString());
            e.printStackTrace();
        }
    }

    public String getRawMsgNonStatic(int nMessageNum) throws Exception {
        return m_Messages.getMessage(nMessageNum);
    }

    public String[] getSubmapNames(){
        return this.aSubMapNames;
    }


    /////////////////////////////////////////////////////////////////////
    // Class PairStringSubMap
    public class PairStringSubMap
    {
        public String name;
        public IGNAMessagesSubMap map;

        PairStringSubMap(String name)
        {
            this.name = name;
            this.map = null;
        }
    }
}
