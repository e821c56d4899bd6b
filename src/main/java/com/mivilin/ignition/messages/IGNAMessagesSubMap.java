/*
 * Holds one named list of message strings parsed from a shared buffer, looked up by index. It can
 * overwrite its own entries from higher-priority submaps and apply regex rewrites to every entry.
 */
package com.mivilin.ignition.messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class IGNAMessagesSubMap
{
    private ArrayList<String> m_aMessages;
    private String m_strName;

    public IGNAMessagesSubMap(ByteBuffer aBuffer){
        this(aBuffer, "");
    }

    /**
     * Reads an ignored size int, an element count and that many null-terminated strings. Because
     * it advances the shared buffer, successive constructions parse consecutive tables.
     */
    public IGNAMessagesSubMap(ByteBuffer aBuffer, String strName) {

        // size field, not used
        aBuffer.getInt();

        int dwElements = aBuffer.getInt();

        m_aMessages = new ArrayList<String>(dwElements);
        for (int i = 0; i < dwElements; i++) {
            m_aMessages.add(i, MessageUtil.readUTFString(aBuffer));
        }

        m_strName = strName;
    }

    public String name() {
        return m_strName;

    }

    /**
     * Valid indices are 0 to size-1; anything else throws.
     */
    public String getMessage(int nMessageNum) throws Exception{
        if (nMessageNum < 0 || nMessageNum >= m_aMessages.size())
            throw new Exception("DEBUG! Invalid string resource identifier - " + nMessageNum + "!");
        return m_aMessages.get(nMessageNum);
    }

    public void replaceInMessages(String strOld, String strNew) {
        for(int i = 0; i < m_aMessages.size(); i++)
            m_aMessages.set(i, m_aMessages.get(i).replaceAll(strOld, strNew));
    }

    /**
     * For each index, the first candidate with a map and a non-empty string there wins. A shorter
     * map throws for indices it lacks; that is swallowed and the next candidate is tried, and the
     * default string is kept if none match.
     */
    public void lookForBetterStrings(IGNAMessages.PairStringSubMap[] aPossibleNames) {
        String s = null;
        for(int i = 0; i < m_aMessages.size(); i++) {
            for(int j = 0; j < aPossibleNames.length; j++)
                if(aPossibleNames[j].map != null) {
                    s = null;
                    try {
                        s = aPossibleNames[j].map.getMessage(i);
                    }
                    catch(Exception e){ }
                    if(s != null && s.length() > 0) {
                        m_aMessages.set(i, s);
                        break;
                    }
                }
        }
    }


}
