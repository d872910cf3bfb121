/*
 * Keeps one shared instance that holds a string settings map and a list of drawable resource names
 * chosen by prefix. putValue and getValue read and write the map, and isAlreadyLoaded reports
 * whether any entry has been stored yet. listRaw reflects over the generated drawable fields and
 * fills names and, when it is given, items with the matching entries. It then sorts only names, so
 * items keeps the field order that reflection returned.
 */
package com.almefen.changer.Helpers;

import android.content.Context;

import com.almefen.changer.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Constants {

    public static boolean IS_EMBEDED= false;
    private static Constants ourInstance;


    public static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    private Constants() {
    }

    /**
     * Creates the instance on the first call, without synchronization; later calls return that
     * same instance.
     */
    public static Constants getInstance() {
        if (ourInstance == null) {
            ourInstance = new Constants();
        }
        return ourInstance;
    }

    /**
     * Drawable names that listRaw skips even when they start with the prefix.
     */
    ArrayList<String> excludeResource=new ArrayList<String>(){
        {
            add("bg_btn");
            add("bg_colorbtn");
            add("bg_kolaz");
        }
    };
    public ArrayList<String> names;
    HashMap<String, String> settings = new HashMap<String, String>();

    /**
     * A repeated key overwrites the earlier value.
     */
    public boolean putValue(String key, String value) {
        try {
            settings.put(key, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public boolean isAlreadyLoaded() {
        if (settings != null && settings.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a key that was never stored.
     */
    public String getValue(String key) {
        return settings.get(key);
    }

    public void listRaw(final String prefix,Context context,ArrayList<Object> items){
        Field[] ID_Fields = R.drawable.class.getFields();

        if(items!=null)
            items.clear();

        if(names!=null)
            names.clear();

        names=new ArrayList<>();
        for(Field f : ID_Fields){
            if (!f.getName().startsWith(prefix) || excludeResource.contains(f.getName()))
                continue;

            // getIdentifier looks the id up by name and returns 0 when no drawable has that name.
            int resImg = context.getResources().getIdentifier(f.getName(), "drawable", context.getPackageName());

            names.add(f.getName());

            if(items!=null)
                items.add(resImg);
        }

        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                // Numeric suffixes sort by value, e.g. "bg2" before "bg10"; names whose suffix is
                // not an integer come after them, in plain string order.
                int data1=Integer.MAX_VALUE,data2=Integer.MAX_VALUE;

                try {
                    data1 = Integer.parseInt(object1.replace(prefix,""));
                } catch (Exception e) {
                }
                try {
                    data2 =  Integer.parseInt(object2.replace(prefix,""));
                } catch (Exception e) {
                }
                // Equal values fall back to full string order, including two non-numeric suffixes
                // that both stay at MAX_VALUE.
                if (data1 == data2) {
                    return object1.compareTo(object2);
                }
                return data1 < data2 ? -1 : 1;
            }
        });
    }
}
