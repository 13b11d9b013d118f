/*
 * Keeps visit photos on the device until the server has them. add scales, orients and saves JPEGs
 * under files/job-photos and records each in job_photo_local. read returns them as data URIs,
 * upload posts the chosen ones, and acknowledged deletes a visit's files and rows. Rows carry a
 * scope of server and user id, so queries built with scope see only the current account's photos.
 * Table access happens while holding the store's lock.
 */
package pl.dalnozo.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JobPhotos {
    private static SQLiteDatabase db(Store store) {
        SQLiteDatabase db = store.getWritableDatabase();
        // The table is created if missing on every call, so no setup step is needed before first
        // use.
        db.execSQL("CREATE TABLE IF NOT EXISTS job_photo_local(scope TEXT NOT NULL,id TEXT NOT NULL,order_id TEXT NOT NULL,visit_id TEXT NOT NULL,path TEXT NOT NULL,PRIMARY KEY(scope,id))");
        return db;
    }
    private static String scope(Store store) throws Exception { return store.server() + "|" + store.user().getString("id"); }

    public static JSONArray read(Store store, String visit) throws Exception {
        synchronized (store) {
            JSONArray photos = new JSONArray();
            Cursor rows=db(store).rawQuery("SELECT id,path FROM job_photo_local WHERE scope=? AND visit_id=?",new String[]{scope(store),visit});
            try(rows){while(rows.moveToNext()){File file=new File(rows.getString(1)); photos.put(new JSONObject().put("id",rows.getString(0)).put("data",encode(file)));}}
            return photos;
        }
    }

    private static String encode(File file) throws Exception {
            // Reads the whole file into memory, sized by an int cast. add keeps each file at 1 MiB
            // or less.
            byte[] bytes=new byte[(int)file.length()];
            try(DataInputStream input=new DataInputStream(new FileInputStream(file))){input.readFully(bytes);}
            return "data:image/jpeg;base64,"+Base64.encodeToString(bytes,Base64.NO_WRAP);
    }

    public static JSONArray add(Context context, Store store, String job, String visit, List<Uri> sources) throws Exception {
                // Only employees may add photos, and both ids must be 8 to 80 letters, digits or
                // hyphens.
                if(!store.user().optString("role").equals("employee")||!job.matches("[a-zA-Z0-9-]{8,80}")||!visit.matches("[a-zA-Z0-9-]{8,80}"))throw new Exception("Brak dostępu.");
                // Counts the photos already stored for this visit in the current scope. For
                // example, 18 stored plus 3 new makes 21, which is refused before any decoding.
                if(read(store,visit).length()+sources.size()>20)throw new Exception("Maksymalnie 20 zdjęć na wizytę.");
                        File directory=new File(context.getFilesDir(),"job-photos");
                        if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Brak miejsca na zdjęcia.");
                        for(Uri source:sources){
                                // Checked before every photo, so a run can stop midway. Photos
                                // saved before a failure stay on disk and in the table.
                                if(directory.getUsableSpace()<20*1024*1024)throw new IOException("Za mało miejsca. Zwolnij pamięć telefonu.");
                                BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
                                try(InputStream input=context.getContentResolver().openInputStream(source)){BitmapFactory.decodeStream(input,null,bounds);}
                                if(bounds.outWidth<=0||bounds.outHeight<=0)throw new IOException("Nie można odczytać zdjęcia.");
                                // Downsample so the longer side stays near 1280 px.
                                BitmapFactory.Options options=new BitmapFactory.Options();
                                // Doubles the sample size until the longer side fits. For
                                // 4000×3000 the longer side goes 4000, 2000, then 1000 at size 4,
                                // decoding to 1000×750.
                                options.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/options.inSampleSize>1280)options.inSampleSize*=2;
                                Bitmap bitmap;try(InputStream input=context.getContentResolver().openInputStream(source)){bitmap=BitmapFactory.decodeStream(input,null,options);}
                                if(bitmap==null)throw new IOException("Nie można odczytać zdjęcia.");
                                // Each step reopens the source. An IOException while reading EXIF
                                // is ignored, leaving the photo unrotated.
                                try(InputStream input=context.getContentResolver().openInputStream(source)){
                                        int orientation=new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                                        Matrix matrix=new Matrix();
                                        switch(orientation){case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(270);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(270);matrix.postScale(-1,1);break;}
                                        // createBitmap may return the same bitmap, so the original
                                        // is recycled only when a new one was made.
                                        if(orientation>ExifInterface.ORIENTATION_NORMAL){Bitmap rotated=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);if(rotated!=bitmap){bitmap.recycle();bitmap=rotated;}}
                                }catch(IOException ignored){}
                                String id=UUID.randomUUID().toString();File file=new File(directory,id+".jpg");
                                // The bitmap is recycled right after compressing. The finally
                                // block recycles it only if compress was never reached.
                                try(FileOutputStream output=new FileOutputStream(file)){boolean ok=bitmap.compress(Bitmap.CompressFormat.JPEG,70,output);bitmap.recycle();if(!ok)throw new IOException("Nie można zapisać zdjęcia.");output.getFD().sync();}finally{if(!bitmap.isRecycled())bitmap.recycle();}
                                // A JPEG over 1 MiB is deleted and rejected, while earlier photos
                                // from this call are kept.
                                if(file.length()>1048576){file.delete();throw new IOException("Zdjęcie jest za duże.");}
                                // insertOrThrow throws on failure, for example on a duplicate
                                // scope and id.
                                synchronized(store){ContentValues values=new ContentValues();values.put("scope",scope(store));values.put("id",id);values.put("order_id",job);values.put("visit_id",visit);values.put("path",file.getAbsolutePath());db(store).insertOrThrow("job_photo_local",null,values);}
                        }
        return read(store,visit);
    }

    public static void upload(Store store, String job, String visit, JSONArray photos) throws Exception {
        for(int i=0;i<photos.length();i++){
            String id=photos.getString(i);String path=null;
            // The row must match scope, job and visit, so an id from another visit counts as
            // missing. The network call runs outside the lock.
            synchronized(store){Cursor cursor=db(store).rawQuery("SELECT path FROM job_photo_local WHERE scope=? AND id=? AND order_id=? AND visit_id=?",new String[]{scope(store),id,job,visit});try(cursor){if(cursor.moveToFirst())path=cursor.getString(0);}}
            // Ends the loop; photos posted before this point stay posted.
            if(path==null)throw new Exception("Brakuje lokalnego zdjęcia. Otwórz wizytę.");
            Network.json(store,"/jobs/"+job+"/photos","POST",new JSONObject().put("id",id).put("visitId",visit).put("data",encode(new File(path))).toString(),store.token());
        }
    }

    public static void acknowledged(Store store, String owner, String visit) throws Exception {
        synchronized(store){
            // owner is compared with scope directly, so callers must pass the same server|user-id
            // string that scope builds.
            Cursor rows=db(store).rawQuery("SELECT path FROM job_photo_local WHERE scope=? AND visit_id=?",new String[]{owner,visit});
            try(rows){while(rows.moveToNext())new File(rows.getString(0)).delete();}
            db(store).delete("job_photo_local","scope=? AND visit_id=?",new String[]{owner,visit});
        }
    }
}
