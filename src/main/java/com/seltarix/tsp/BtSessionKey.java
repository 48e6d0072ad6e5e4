/*
 * Keeps session key strings in the private SharedPreferences file "SESSIONKEY_INFOS", keyed by an
 * id, and can also create an empty file under external storage.
 */
package com.seltarix.tsp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class BtSessionKey {
    private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
    private static String TAG ="<"+ CLASS_NAME+">";
    	
	/**
	 * Any existing file of that name is deleted first, so a successful call leaves an empty file;
	 * an IOException is only printed.
	 */
	public static  void creatFile(String filename) {        
        
        File file = null;
        String SdPath = Environment.getExternalStorageDirectory().toString();
        file = new File(SdPath,filename);
        
        if (file.exists()) {      
            file.delete();     
        }                
            try {        
                file.createNewFile();      
            } catch (IOException e) {  
                e.printStackTrace();      
            }       
      }   	
		
		 // 从SharedPreferences读取SESSION KEY信息     
		public static String readFile(final Context context, String strId) {    
		        String fileContent = null;  
			    SharedPreferences preferences = context.getSharedPreferences("SESSIONKEY_INFOS", Context.MODE_PRIVATE);
				// Gives null when nothing has been stored under strId.
				fileContent = preferences.getString(strId, null);
		        return fileContent;    
		    }  
		 // 向SharedPreferences写入SESSION KEY信息     
		public static void writeFile(final Context context, String sessionid,String fileContent) {    
			    SharedPreferences preferences = context.getSharedPreferences("SESSIONKEY_INFOS", Context.MODE_PRIVATE);  
				// commit writes synchronously and replaces any earlier value stored under the same
				// id.
				preferences.edit().putString(sessionid, fileContent).commit();
		    }  
}
