/*
 * A read-only content provider that serves downloaded update APKs from `UpdateFiles.directory`.
 * Every read goes through `resolve`, which accepts only the package's ".updates" authority, a path
 * of "apk/<64 lowercase hex>.apk" and an existing regular file directly inside the canonical
 * directory; anything else becomes `FileNotFoundException`. `query` returns one row with a fixed
 * display name and the file size, and all writes throw.
 */
package com.zenrotro.phonelink;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class UpdateFileProvider extends ContentProvider {
 File resolve(Uri uri) throws FileNotFoundException {
  try {
   List<String> segments=uri.getPathSegments();
   // The hex must be lowercase; uppercase names or extra path segments are refused.
   if(!uri.getAuthority().equals(getContext().getPackageName()+".updates")||segments.size()!=2
    ||!"apk".equals(segments.get(0))||!segments.get(1).matches("[a-f0-9]{64}\\.apk")) throw new IOException();
   // Comparing canonical paths makes a symlink or ".." that leads outside the directory fail the
   // parent check.
   File root=UpdateFiles.directory(getContext()).getCanonicalFile(),file=new File(root,segments.get(1)).getCanonicalFile();
   if(root.equals(file.getParentFile())&&file.isFile()) return file; throw new IOException();
  } catch(Exception e){ throw new FileNotFoundException("Verified update unavailable"); }
 }
 @Override public String getType(Uri uri){ return "application/vnd.android.package-archive"; }
 @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException {
  if(!"r".equals(mode)) throw new FileNotFoundException("Read only");
  return ParcelFileDescriptor.open(resolve(uri),ParcelFileDescriptor.MODE_READ_ONLY);
 }
 @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String order) {
  // An unresolvable URI yields a null cursor rather than an exception.
  File file; try { file=resolve(uri); } catch(FileNotFoundException e){ return null; }
  String[] columns=projection==null?new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE}:projection;
  MatrixCursor cursor=new MatrixCursor(columns); Object[] row=new Object[columns.length];
  // Requested columns other than display name and size are filled with null.
  for(int i=0;i<columns.length;i++) row[i]=OpenableColumns.DISPLAY_NAME.equals(columns[i])?"zenrotro-phone-update.apk"
   :OpenableColumns.SIZE.equals(columns[i])?file.length():null;
  cursor.addRow(row); return cursor;
 }
 /**
  * There is no setup; each request validates its own file.
  */
 @Override public boolean onCreate(){ return true; }
 @Override public Uri insert(Uri uri,ContentValues values){ throw new UnsupportedOperationException(); }
 @Override public int update(Uri uri,ContentValues values,String selection,String[] args){ throw new UnsupportedOperationException(); }
 @Override public int delete(Uri uri,String selection,String[] args){ throw new UnsupportedOperationException(); }
}
