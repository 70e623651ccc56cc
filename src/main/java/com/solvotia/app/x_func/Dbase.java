/*
 * Wraps one SQLite database and a private SharedPreferences file named "TAXMC". A connection comes
 * from getConn() (which first copies the raw resource taxmc into the app's database path), from
 * getConn(basename) (which copies a named asset into a TAXMC folder on external storage), or from
 * the SQLiteDatabase constructor. The query methods need that connection, and the Context
 * constructor alone leaves db null. Query methods turn rows of the favorite and taxpayer tables
 * into HTML fragments for web pages, and the key methods keep strings such as update info in the
 * preferences.
 */
package com.solvotia.app.x_func;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.solvotia.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

public class Dbase {
	private SQLiteDatabase db;
	private Context context;
	private SharedPreferences sp;
	 
	public Dbase (Context context) {
		this.context = context;
		sp= context.getSharedPreferences("TAXMC", Context.MODE_PRIVATE);
	}
	
	 
	
	
	/**
	 * The asset is copied only when the file is missing. If the folder cannot be created, the
	 * database is opened or created at that path without a copy. A failed copy deletes the partial
	 * file and throws, so a half-written file is never opened.
	 */
	public synchronized void getConn(String basename) {
		 String DATABASE_PATH=Environment.getExternalStorageDirectory()
				    .getAbsolutePath() + "/TAXMC/";
		 String fn=DATABASE_PATH +"/"+basename;
		  boolean tf=true;
		 File dir=new File(DATABASE_PATH);
		 if (!dir.exists())
	     {
	        tf=dir.mkdirs();
	     }
	   
	     if (tf)
	     {
	       if (!(new File(fn)).exists())
	       {
	       try (InputStream is = context.getAssets().open(basename);
	            FileOutputStream fos =new FileOutputStream(fn))
	       {
	      byte[] buffer = new byte[8192];
	      int count = 0;
	      // read returns -1 at end of stream, which ends the loop.
	      while ((count = is.read(buffer)) > 0) {
	        fos.write(buffer, 0, count);
	      }
	       } catch (Exception e) {
	       // 复制失败：删掉不完整的文件，下次再复制，不打开它
	       new File(fn).delete();
	       throw new RuntimeException(e);
	      }
	       }
	     }
		db = SQLiteDatabase.openOrCreateDatabase(fn, null);
	}

	/**
	 * copyRAW_to_Data makes sure taxmc.db exists, so the open below finds the bundled tables.
	 */
	public synchronized void getConn() {
		copyRAW_to_Data();
		db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("taxmc.db")
				.getAbsoluteFile(), null);
	}

	public void close() {
		db.close();
	}

	/**
	 * Pages are 15 rows ordered by date: index 2 gives LIMIT 30, 15, which is rows 31–45. Each row
	 * becomes a div whose url attribute is type + url + "#fiv". An empty table gives "", and an
	 * error gives the exception message in place of HTML.
	 */
	public String getFiv(int index) {

		Cursor cur = db.rawQuery("SELECT rowid,* FROM favorite  ORDER BY  date LIMIT "
				+ (index * 15) + ", 15", null);
		String title, url, date, source, ty;
		String pm = "";
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					do {
						title = cur.getString(cur.getColumnIndex("title"));
						url = cur.getString(cur.getColumnIndex("url"));
						date = cur.getString(cur.getColumnIndex("date"));
						source = cur.getString(cur.getColumnIndex("source"));
						ty = cur.getString(cur.getColumnIndex("type"));

						pm += "<div class=\"div\" url=\"" + ty + url
								+ "#fiv\" onclick=\"open_URL(this);\" >" + title
								+ "<span>" + source + "</span><br><span> 收藏日期"
								+ date + "</span></div>";
					} while (cur.moveToNext());
				}
			} catch (Exception ex) {
				pm = ex.getLocalizedMessage();
			}
			cur.close();
		}
		return pm;
	}
	
	public void setFiv( String title, String url,String type, String source) {
		// A URL already stored is not inserted again; the date column is not set here.
		Cursor cur = db.rawQuery("SELECT title,url,type,source FROM favorite where url=?", new String[] {url });
		if (cur.getCount() == 0) {
			ContentValues values = new ContentValues();

			values.put("title", title);
			values.put("url", url);
			values.put("type", type);
			values.put("source", source);
			db.insert("favorite", null, values);
		}
		cur.close();
	}
	
	public void delFiv() {		 
			db.execSQL("delete from favorite");
		 
	}
	public void set_OfMessage(String userName,String title, String context, String MSG_type) {
		// The existence check matches the url column against "pinp" and ignores the arguments, so
		// an insert happens only while no such row exists.
		Cursor cur = db.rawQuery("SELECT * FROM OfMessage where url=?", new String[] { "pinp" });
		if (cur.getCount() == 0) {
			ContentValues values = new ContentValues();

			values.put("userName", userName);
			values.put("title", title);
			values.put("context", context);
			values.put("MSG_type", MSG_type);
			db.insert("OfMessage", null, values);
		}
		cur.close();
	}
	public void get_OfMessage(int pageindex) {

		Cursor cur = db.rawQuery("SELECT * FROM OfMessage where url=?", new String[] { "pinp" });
		String title,context,date,userName,MSG_type;
		String pm = "";
		if (cur != null  && cur.moveToFirst())
			{do{
						title = cur.getString(cur.getColumnIndex("title"));
						context = cur.getString(cur.getColumnIndex("context"));
						date = cur.getString(cur.getColumnIndex("date"));
						userName = cur.getString(cur.getColumnIndex("userName"));
						MSG_type = cur.getString(cur.getColumnIndex("MSG_type"));

						pm += "<div>" + title
								+ "<div>" + context
								+"</div>"
								+ "<span>"+MSG_type+"</span>"+"<span>"+date+"</span>"+
								"<lable>"
								+userName						
								+ "</lable></div>";
					} while (cur.moveToNext());
				}
		if (cur != null) cur.close();
		 
		 
	}

	/**
	 * Stores the update fields only when u_ver_code is greater than the installed versionCode. For
	 * example, installed 12 and "13" stores them and returns true, while "12" returns false. Text
	 * that is not a number throws NumberFormatException, which is caught, and the method returns
	 * false.
	 */
	public boolean set_Update(String u_text, String u_url, String u_type, String u_versionName,
			String u_ver_code) {
		boolean updated = false;
		try {
			int cod = getVerCode();
			if (Integer.valueOf(u_ver_code) > cod) {
				setKey("u_text", u_text);
				setKey("u_url", u_url);
				setKey("u_type", u_type);
				setKey("u_versionName", u_versionName);
				setKey("u_ver_code", u_ver_code);
				setKey("apk_update", "wait");
				updated = true;
			}			
		} catch (Exception e) {

		}
		return updated;
	}
	/**
	 * Stores the image fields and marks img_update as "wait"; it returns true unless setKey
	 * throws.
	 */
	public boolean set_Update(String img_url, String img_org) {
		boolean updated = false;
		try {
				setKey("img_url", img_url);
				setKey("img_org", img_org);
				setKey("img_update", "wait"); 
				updated = true;
		} catch (Exception e) {
		}
		return updated;
	}
	
	
	  /**
	   * Returns "" when external storage is not mounted.
	   */
	  public  String getSDPath(){ 
		  File sdDir = null; 
		  boolean sdCardExist = Environment.getExternalStorageState()   
	                          .equals(Environment.MEDIA_MOUNTED);   
		  if   (sdCardExist)   
		  {
		    sdDir = Environment.getExternalStorageDirectory();//获取跟目录 
		 }   
		  return sdDir == null ? "" : sdDir.toString(); 
		  
	}
	/**
	 * commit writes synchronously before returning.
	 */
	public void setKey(String key, String value) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void clearKey() {
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
	/**
	 * A missing key returns "".
	 */
	public String getKey(String key) {
	 
		  return sp.getString(key, "");
	}

 
	
	 /**
	  * Returns -1 if the fixed package name is not installed.
	  */
	 public int getVerCode() {
		  int verCode = -1;
		  try {
		   verCode = context.getPackageManager().getPackageInfo(
		    "com.solvotia.app", 0).versionCode;
		  } catch (PackageManager.NameNotFoundException e) {
			  
		  }
		  return verCode;
	}
	 public String getVerName() {
		  String verName = "";
		  try {
			  verName = context.getPackageManager().getPackageInfo(
		    "com.solvotia.app", 0).versionName;
		  } catch (PackageManager.NameNotFoundException e) {
			  
		  }
		  return verName;	 
	}
	public static String getFileName(String url) {
		String fileName = "";
		if (url == null) {
			fileName = null;
		} else {
			int start = url.lastIndexOf("/");
			int end = url.lastIndexOf("?");

			if (start >= 0) {
				fileName = url.substring(start + 1);
				if (end >= 0) {
					fileName = url.substring(start + 1, end);
				}
			}
		}
		return fileName;
	}
	
	/**
	 * Returns false without inserting when a row with this NSRSBH exists. Note that the parameter
	 * order differs from the column order.
	 */
	public  boolean setReg(String SBH, String NSRMC,String SWJGDM ,String PASS,String DJZCLX, Integer online) {
		
		boolean added=true;
		Cursor cur = db.rawQuery("SELECT * FROM taxpayer where NSRSBH=?", new String[] { SBH });
		if (cur.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("NSRSBH", SBH);
			values.put("NSRMC", NSRMC);
			values.put("DJZCLX", DJZCLX);
			values.put("SWJGDM", SWJGDM);
			values.put("PASS", PASS);
			values.put("ONLINE", online);
			db.insert("taxpayer", null, values);	
		}else
		{
			added=false;
		}
		cur.close();
	  return added;
	}
	
	/**
	 * Builds one div for every taxpayer row, whatever the index. Its attributes carry every column
	 * for open_URL, and each div ends with buttons whose values are "在线" and "删除". An empty table
	 * gives "".
	 */
	public  String getReg( int index) {

		Cursor cur = db.rawQuery("SELECT * FROM taxpayer", null);
		String NSRMC,DJZCLX,NSRSBH,SWJGDM,PASS,ONLINE;
		String pm = "";
		if (cur != null  && cur.moveToFirst())
		{do{
					 
					NSRMC = cur.getString(cur.getColumnIndex("NSRMC"));
					NSRSBH = cur.getString(cur.getColumnIndex("NSRSBH"));
					SWJGDM = cur.getString(cur.getColumnIndex("SWJGDM"));
					DJZCLX = cur.getString(cur.getColumnIndex("DJZCLX"));
					PASS = cur.getString(cur.getColumnIndex("PASS"));
					ONLINE = cur.getString(cur.getColumnIndex("ONLINE"));
					pm += "<div class=\"div\" ONLINE=\""+ONLINE+"\" NSRMC=\""+NSRMC+"\" NSRSBH=\""+NSRSBH+"\" SWJGDM=\""+SWJGDM+
							"\" DJZCLX=\""+DJZCLX+"\"  PASS=\""+PASS+"\" onclick=\"open_URL(this);\" >" + NSRMC +"："+ NSRSBH	
							+"<br/><a class=\"xspan\" ><input type=\"button\" name=\"line\" class=\"xline\" value=\"在线\"/><input type=\"button\" value=\"删除\"  class=\"xdel\"  name=\"del\"/></a></div>";				 
				} while (cur.moveToNext());
			}
		if (cur != null) cur.close();
	 
	return pm;
}

	 
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getParentID() {
		Cursor cur = db.rawQuery(
				"SELECT * FROM channel where parentID=? and isShow=?", new String[] {
						"0", "1" });
		 
		return cur;
	}
	
	public Cursor getChildID(String ParentID) {
		 
		Cursor cur = db.rawQuery(
				"SELECT * FROM channelChild where parentID=? and isShow=?", new String[] {
						ParentID, "1" });
		return cur;
	}
	  
	/**
	 * Returns the number of rows deleted, which is 0 when none match.
	 */
	public int delete(String SBH) {
		String where = "NSRSBH=?";
		String[] whereValue ={ SBH };
		return db.delete("taxpayer", where, whereValue);
	}

	/**
	 * Leaves context and sp null, so the key methods, the copy methods and getConn fail with an
	 * instance made this way.
	 */
	public Dbase(SQLiteDatabase db) {
		this.db = db;
	}

	public  void copyRAW_to_Data(){
	       
	 
        // Copies once, on first use; mkdir creates only the last folder level. A failed copy
        // deletes the partial file and throws, so no empty database without tables gets opened.
        String DBASE_PATH = context.getDatabasePath("taxmc.db").getParent();
        File  f= context.getDatabasePath("taxmc.db").getAbsoluteFile();
        if (!f.exists()) {
            File dir = new File(DBASE_PATH);
            if (!dir.exists()) {
                dir.mkdir();
            }
            try (InputStream is = context.getResources().openRawResource(R.raw.taxmc);
                 FileOutputStream fos = new FileOutputStream(f)) {
                byte[] buffer = new byte[8192];
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
            } catch (Exception e) {
                // 复制失败：删掉不完整的库，不去打开一个没有表的空库
                f.delete();
                throw new RuntimeException(e);
            }
        }
    }
	
	/**
	 * Copies once, to filename inside the files folder. rawID is resolved by name through
	 * getbyName, and any failure, including an unknown name, is dropped silently.
	 */
	public  void copyRAW_to_Files(String rawID,String filename){
		  
		String DBASE_PATH = context.getFilesDir().getAbsolutePath() +"/"+filename  ;
		File  dir= new File(DBASE_PATH);
		if (!context.getFilesDir().exists()) {
            context.getFilesDir().mkdir();
        }
        try{
	        if (!dir.exists()) {	        
	            InputStream is = context.getResources().openRawResource(getbyName(rawID));
	            FileOutputStream fos = new FileOutputStream(dir);
	            byte[] buffer = new byte[8192];
	            int count = 0;
	            while ((count = is.read(buffer)) > 0) {
	                fos.write(buffer, 0, count);
	            }
	            fos.close();
	            is.close();
	        }
        } catch (Exception e) {
       	}
  }
	
	/**
	 * Reads the static int field of R.raw whose name is ResName; it returns 0 when there is no
	 * such field or it cannot be read.
	 */
	public static int getbyName(String ResName) {
        int ResourceID = 0;
        try {
            Field field = R.raw.class.getField(ResName);
            field.setAccessible(true);
            try {
                ResourceID = field.getInt(null);
            } catch (IllegalArgumentException e) {  
            } catch (IllegalAccessException e) { 
            }
        } catch (NoSuchFieldException e) {   
        }
        return ResourceID;
    }
}
