/*
 * Holds the app's session preferences in one lazily created shared instance: a host list with a
 * validity flag, an insertion-ordered map from profile id to name, a string-keyed parameter map
 * and a boolean array of connection options. Parameters come from addParameter or from
 * parseParameters, which scans a text message for param name=... value=... pairs. getProfileIndex
 * and getSelectedHostForDetails read their entries from that map. The selected host sits in a
 * static field and its id is mirrored to the Controller preference "SelectedHost".
 */
package com.mivilin.ignition.android.preference;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class LMIPrefs
{
  /**
   * setHostList replaces this with the caller's own list object, so later changes the caller makes
   * to that list show up here.
   */
  private List<Host>      hosts         = new ArrayList<Host>();
  /**
   * Indexes for setConnOption and getConnOption must lie in 0..C_OPT_LAST-1, or the array access
   * throws; every option starts false.
   */
  private boolean[]       connOptions   = new boolean[Constants.C_OPT_LAST];
  private Map<String,Object> parameters = new HashMap<String,Object>();
  private Map<Long,String> profiles     = new LinkedHashMap<Long,String>();     // LinkedHashMap iterates with an order of how elements have been inserted on 'put' method

  /**
   * Starts false; addHost, setHostList and setHostListValid set it, only clearHostList resets it,
   * and removeHost leaves it unchanged.
   */
  private boolean hostListValid;
  /**
   * Static rather than per instance, so it survives clearInstance and is shared by any later
   * instance.
   */
  private static Host       selectedHost  = null;
  private static LMIPrefs   instance      = null;

  private static FileLogger.Logger logger = FileLogger.getLogger("LMIPrefs");

  private LMIPrefs()
  {
  }

  public static LMIPrefs getInstance()
  {
    // Created on first use; after clearInstance the next call builds a new, empty instance.
    if (instance == null)
      instance = new LMIPrefs();
    return instance;
  }

  public static void clearInstance()
  {
    if ( FileLogger.FULL_LOG_ENABLED )
      logger.d("clearInstance");
    // Collections are emptied before the reference is dropped, so callers still holding the old
    // instance or lists it returned also see them empty.
    if (instance != null) {
      instance.clearHostList();
      instance.clearParameters();
      instance.clearProfileList();
    }
    instance = null;
  }
  
  public void setHostListValid()
  {
    hostListValid = true;
  }
  
  public void addHost(Host host)
  {
    if ( FileLogger.FULL_LOG_ENABLED )
      logger.d("addHost:"+host.hostName);
    hosts.add(host);
    hostListValid = true;
  }
  
  public void removeHost(Host host)
  {
    if ( FileLogger.FULL_LOG_ENABLED )
      logger.d("removeHost:"+host.hostName);
    hosts.remove(host);
  }
  
  public List<Host> getHostList()
  {
    return hosts;    
  }

  public void setHostList(List<Host> arrayList)
  {
    if ( FileLogger.FULL_LOG_ENABLED )
      logger.d("setHostList size:"+arrayList.size());
    hosts = arrayList;
    hostListValid = true;
  }
  
  public void clearHostList()
  {
    if ( FileLogger.FULL_LOG_ENABLED )
      logger.d("clearHostList");
    hosts.clear();
    hostListValid = false;
  }
  
  public boolean isHostListValid()
  {    
    if (hosts != null && hostListValid)
      return true;
    return false;
  }

  public void addProfile(Long profileId, String profileName)
  {
    profiles.put(profileId, profileName);
  }

  public void removeProfile(String profileName)
  {
    profiles.remove(getProfileId(profileName));
  }

  /**
   * Linear scan in insertion order returning the first id whose name matches, or null when none
   * does.
   */
  public Long getProfileId(String profileName)
  {
    for (Entry<Long, String> profile : profiles.entrySet())
      if (profile.getValue().equals(profileName))
        return profile.getKey();
    return null;
  }

  /**
   * Counts entries in insertion order, e.g. with ids 7, 3, 9 added in that order, index 1 gives 3;
   * a negative or too large index gives null.
   */
  public Long getProfileId(int profileIndex)
  {
    int counter = 0;
    for (Entry<Long, String> profile : profiles.entrySet())
    {
      if (counter == profileIndex)
        return profile.getKey();
      counter++;
    }
    return null;
  }

  public Entry<Long, String> getProfileAtPosition(int position)
  {
    int counter = 0;
    for (Entry<Long, String> profile : profiles.entrySet())
    {
      if (counter == position)
        return profile;
      counter++;
    }
    return null;
  }

  /**
   * Copies the map's entries into a new list sorted by name ignoring case; the map's own insertion
   * order is left untouched.
   */
  public List<Entry<Long,String>> getSortedProfileList()
  {
    List<Entry<Long,String>> profileList = new ArrayList<Entry<Long,String>>(profiles.entrySet());
    Collections.sort(profileList, profileComparator);
    return profileList;
  }

  Comparator<Entry<Long,String>> profileComparator = new Comparator<Entry<Long,String>>() {
    @Override
    public int compare(Entry<Long,String> e1, Entry<Long,String> e2)
    {
      return e1.getValue().compareToIgnoreCase(e2.getValue());
    }
  };

  public Map<Long,String> getProfiles()
  {
    return profiles;    
  }
  
  public void clearProfileList()
  {
    profiles.clear();
  }
  
  public void addParameter(String name, Object value)
  {
    parameters.put(name, value);
  }

  public void removeParameter(String name)
  {
    parameters.remove(name);
  }

  public Object getParameter(Object key)
  {
    return parameters.get(key);
  }
  
  public Map<String,Object> getParameters()
  {
    return parameters;    
  }
  
  public void clearParameters()
  {
    if ( FileLogger.FULL_LOG_ENABLED )
      logger.d("LMIPrefs - clearParameters");
    parameters.clear();
  }

  public void enableRequestedConnectionOptions()
  {
    for( int i=0; i< connOptions.length; i++ )
      connOptions[i] = true;
  }
  
  public void setConnOption(int option, boolean enable)
  {
    connOptions[option] = enable;    
  }
  
  public boolean getConnOption(int option)
  {
    return connOptions[option];
  }

  /**
   * Returns the insertion position of the id stored under "SelectedProfile"; it yields 0 both when
   * that id is first and when it is missing or absent from the map.
   */
  public int getProfileIndex()
  {
    int i = 0;
    int profileIndex = 0;
    Long selectedProfileID = (Long) getParameter("SelectedProfile");
    if (selectedProfileID != null)
    {
      for (Entry<Long, String> profile : profiles.entrySet())
      {
        if (profile.getKey().equals(selectedProfileID))
        {
          profileIndex = i;
          break;
        }
        i++;
      }
    }
    else if ( FileLogger.FULL_LOG_ENABLED )
    {
      logger.r("Error - there is no selected profile ID");
    }
    return profileIndex;
  }
  
  
  /**
   * Example: for param name="host" value="abc" it stores host -> abc; tokens must appear in the
   * order param, name, =, name, value, =, value, with any whitespace between them.
   */
  public boolean parseParameters(String message)
  {
    if ( FileLogger.FULL_LOG_ENABLED )
      logger.d("parseParameters:"+message);

    boolean retval = true;
    int pos, pos2;
    try
    {
        pos = 0;
        // Each pass searches from pos, so a pair that fails a check is skipped and the search
        // resumes past the last "param" found.
        while( (pos>=0) && (pos<message.length()) )
        {
          pos = message.indexOf("param",pos);
          if( pos == -1 )
            break;
          pos += 5;
          // skip spaces
          while( " \t\r\n".indexOf(message.charAt(pos)) != -1 )
            pos++;
          // substring throws when fewer than four characters remain; the catch below turns that
          // into a false result.
          if( message.substring(pos, pos+4).compareTo("name") != 0 )
            continue; // Not name
          pos += 4;
          // skip spaces
          while( " \t\r\n".indexOf(message.charAt(pos)) != -1 )
            pos++;
          if( message.charAt(pos) != '=' )
            continue;
          pos++;
          // skip spaces
          while( " \t\r\n".indexOf(message.charAt(pos)) != -1 )
            pos++;
          // A quoted name runs to the next double quote and may hold spaces; without a closing
          // quote the pair is skipped.
          boolean quoted = message.charAt(pos) == '"';
          String wparam;
          if( quoted )
          {
            pos2 = message.indexOf('"', pos+1);
            if( pos2 == -1 )
              continue;
            wparam = message.substring(pos+1, pos2);
            pos = pos2+1;
          }
          else
          {
            pos2 = pos;
            // An unquoted name ends at the first whitespace; reaching the end of the message
            // instead throws and stops parsing.
            while( " \t\r\n".indexOf(message.charAt(pos2)) == -1 )
              pos2++;
            wparam = message.substring(pos, pos2);
            pos = pos2;
          }
          // skip spaces
          while( " \t\r\n".indexOf(message.charAt(pos)) != -1 )
            pos++;
          if( message.substring(pos, pos+5).compareTo("value") != 0 )
            continue; // No value
          pos += 5;
          // skip spaces
          while( " \t\r\n".indexOf(message.charAt(pos)) != -1 )
            pos++;
          if( message.charAt(pos) != '=' )
            continue;
          pos++;
          // skip spaces
          while( " \t\r\n".indexOf(message.charAt(pos)) != -1 )
            pos++;
          quoted = message.charAt(pos) == '"';
          String wvalue;
          if( quoted )
          {
            pos2 = message.indexOf('"', pos+1);
            if( pos2 == -1 )
              continue;
            wvalue = message.substring(pos+1, pos2);
            pos = pos2+1;
          }
          else
          {
            pos2 = pos;
            // Unlike the name scan, this bound check lets an unquoted value end exactly at the end
            // of the message.
            while( pos2 < message.length() && " \t\r\n".indexOf(message.charAt(pos2)) == -1 )
              pos2++;
            wvalue = message.substring(pos, pos2);
            pos = pos2;
          }
          if ( FileLogger.FULL_LOG_ENABLED )
            logger.d("param added(key,value): ("+wparam+","+wvalue+")");
          // Values are always stored as Strings, and a repeated name overwrites the earlier value.
          parameters.put(wparam, wvalue);
        }
    } catch(Exception e)
    {
      if ( FileLogger.FULL_LOG_ENABLED )
      {
        logger.e(e.getMessage());
      }
      // Pairs stored before the failure stay in the map; only the return value signals the error.
      retval = false;
    }
    if( !retval )
      return false;    
    return true;
  }

  public Host getSelectedHost()
  {
    return selectedHost;
  }


  public Host getSelectedHostForDetails()
  {
    // Reads a Host stored under that key with addParameter; the cast throws if a different type
    // was stored there.
    return (Host)getParameter("SelectedHostForDetails");
  }

  public void setSelectedHost(Host selectedHost)
  {
    if (selectedHost == null)
    {
      clearSelectedHost();
    }
    else
    {
      if ( FileLogger.FULL_LOG_ENABLED )
        logger.i("name of selected host: " + selectedHost.hostName + ", id: " + selectedHost.hostId);
      LMIPrefs.selectedHost = selectedHost;

      // Only the host id is persisted through the Controller; the Host object itself lives in the
      // static field.
      Controller.getInstance().setPreference("SelectedHost", selectedHost.hostId);
    }
  }

  public void clearSelectedHost()
  {
    LMIPrefs.selectedHost = null;
    // An empty string rather than a missing entry marks that no host is selected.
    Controller.getInstance().setPreference("SelectedHost", "");
  }

}
