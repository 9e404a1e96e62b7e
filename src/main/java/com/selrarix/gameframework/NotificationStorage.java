/*
 * Keeps a process-wide record of posted notifications, keyed by notification id, each with a
 * post-order priority, a semantic number and its text. The static methods create the single
 * instance on first use and forward to it. Entries with the same nonzero semantic form one group:
 * the summary text and count keep only the newest of each group, and the id lookup for older
 * platforms picks the oldest of a group to replace. Semantic 0 means no group, so those entries
 * are never merged.
 */
package com.selrarix.gameframework;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationStorage {
    /**
     * Replaced by each constructor call; the static methods create it lazily when it is null.
     */
    protected static NotificationStorage s_instance;

    private HashMap<Integer, NotificationData> m_entries;
    /**
     * Counts every post since the instance was made. clear() does not reset it, so priorities keep
     * increasing.
     */
    private int m_posts;
    
    private class NotificationData
    {
        private int m_priority;
        private int m_semantic;
        private String m_text;
        
        NotificationData(int priority, int semantic, String text)
        {
            m_priority = priority;
            m_semantic = semantic;
            m_text = text;
        }
        
        int getPriority()
        {
            return m_priority;
        }
        
        int getSemantic()
        {
            return m_semantic;
        }
        
        String getText()
        {
            return m_text;
        }
    }
    
    NotificationStorage()
    {
        NotificationStorage.s_instance = this;
        m_entries = new HashMap<>();
    }
    
    /**
     * Posting an existing id again replaces its entry and makes it the newest.
     */
    public static void updateNotification(int notificationId, int semantic, String text)
    {
        if (s_instance == null)
        {
            NotificationStorage.s_instance = new NotificationStorage();
        }
        
        s_instance.setNotificationData(notificationId, semantic, text);
    }
    
    public static void clearAllNotifications()
    {
        if (s_instance == null)
        {
            NotificationStorage.s_instance = new NotificationStorage();
        }
        
        s_instance.clear();
    }
    
    public static String getConcatenatedNotifications()
    {
        if (s_instance == null)
        {
            NotificationStorage.s_instance = new NotificationStorage();
        }        
        
        return s_instance.getNotifications();
    }
    
    public static int getNumberOfNotifications()
    {
        if (s_instance == null)
        {
            NotificationStorage.s_instance = new NotificationStorage();
        }
        
        return s_instance.getNotificationCount();
    }
    
    /**
     * Example: entries 3 (priority 4) and 5 (priority 1) share semantic 2, and the new id is 7.
     * The loop skips 7 and counts 3 and 5, giving a result of 3, then returns 5, the oldest. With
     * semantic 0, or no other entry of that semantic, result stays 1 and id is returned.
     */
    public static int getNotificationIdForSemantic(AtomicInteger result, int id, int semantic)
    {
        if (s_instance == null)
        {
            NotificationStorage.s_instance = new NotificationStorage();
        }
        
        HashMap<Integer, NotificationData> entries = s_instance.getEntries();        

        int highestPrio = -1;
        int highestEntry = id;
        
        result.set(1);

        if (semantic != 0) {
            Iterator<Map.Entry<Integer, NotificationData>> it = entries.entrySet().iterator();
            
        while (it.hasNext()) {
                Map.Entry<Integer, NotificationData> e = it.next();
                
                if (e.getValue().getSemantic() != semantic)
                    continue;
                
                // The caller's own entry is skipped, because the initial 1 already counts it.
                if (e.getKey() != id)
                {
                    result.incrementAndGet(); 

                    // Keeps the smallest priority, which is the oldest post; -1 marks that none
                    // has been found yet.
                    if (e.getValue().getPriority() < highestPrio || highestPrio == -1)
                    {
                        highestPrio = e.getValue().getPriority();
                        highestEntry = e.getKey();
                    }
                }
            }
        }

        return highestEntry;
    }    
    
    private HashMap<Integer, NotificationData> getEntries()
    {
        return m_entries;
    }
    
    private void setNotificationData(int notificationId, int semantic, String text)
    {
        // The priority counts the posts, so the first entry gets 0 and each post, a re-posted id
        // too, is newer than every post before it.
        m_entries.put(notificationId, new NotificationData(m_posts++, semantic, text));
    }
    
    private void clear()
    {
        m_entries.clear();
    }
    
    /**
     * Returns the entries newest first, keeping only the newest of each nonzero semantic. Example:
     * id 1 (priority 0, semantic 5, "a"), id 2 (priority 1, semantic 5, "b") and id 3 (priority 2,
     * semantic 0, "c") sort to 3, 2, 1. Entry 1 is then dropped as a second semantic 5, leaving
     * two entries.
     */
    private Vector<NotificationData> getPreprocessedNotifications()
    {
        Vector<NotificationData> result = new Vector<>();

        for (Map.Entry<Integer, NotificationData> e : m_entries.entrySet())
        {
            result.add(e.getValue());
        }
 
        Collections.sort(result, new Comparator<NotificationData>() 
        {
            public int compare(NotificationData a, NotificationData b) 
            {
                // Sorts by descending priority, newest first. The subtraction cannot overflow
                // because priorities are post counts.
                return b.getPriority() - a.getPriority();
            }
        });
        
        HashSet<Integer> semanticSet = new HashSet<> ();
        
        for (Iterator<NotificationData> iterator = result.iterator(); iterator.hasNext();) {
            
            int semantic = iterator.next().getSemantic(); 
            if (semantic == 0)
            {
                // do not handle semantic == 0;
                semanticSet.add(semantic);
                continue;
            }
            
            // Because the list is sorted newest first, the first entry seen for a semantic is its
            // newest. Later ones are removed through the iterator so the loop stays valid.
            if (semanticSet.contains(semantic))
            {
                iterator.remove();
            }
            else
            {
                semanticSet.add(semantic);
            }                        
        }

        return result;
    }
    
    /**
     * Joins the texts with a newline between each pair and none after the last. The example above
     * gives "c\nb", and an empty store gives an empty string.
     */
    private String getNotifications() 
    {
        String result="";
        
        Vector<NotificationData> sorted = getPreprocessedNotifications();     
    
        for (int i=0; i<sorted.size(); i++)
        {
            NotificationData e = sorted.get(i);
            result += e.getText();
            if (i != sorted.size() - 1)
            {
                result += "\n";
            }
        }
        
        return result;
    }
    
    /**
     * Counts after grouping, so the result can be smaller than the number of stored ids.
     */
    private int getNotificationCount()
    {
        Vector<NotificationData> sorted = getPreprocessedNotifications();
        return sorted.size();
    }
}
