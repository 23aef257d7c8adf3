/*
 * Stores and reads product records in a local SQLite table named record, where isfavorite 1 marks
 * a favorite and 0 marks a scan-history entry. Each method opens the database through the helper,
 * runs one statement and closes it before returning, so no connection is held between calls. The
 * two finders map rows into Product objects, newest first by time.
 */
package jy.DangMaLa.news.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.product.Product;

public class RecordDao {
	private RecordSqliteOperHelper helper;
	
	public RecordDao(Context context) {
		helper = new RecordSqliteOperHelper(context);
	}

	public void add(int proid, String name,String pic, int isfavorite,long time){
		SQLiteDatabase db = helper.getWritableDatabase();
		// The leading null lets SQLite assign the first column, and the five values must follow
		// the table's remaining column order.
		db.execSQL("insert into record values(null,?,?,?,?,?)", new Object[]{proid,name,pic,isfavorite,time});
		db.close();
	}

	public List<Product> findAllFavorite() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Only rows with isfavorite 1 are returned, and each column is looked up by name, so the
		// table's column order does not matter here.
		Cursor cursor = db.rawQuery("select * from record where isfavorite =? order by time desc", new String[]{"1"});
		List<Product> products = new ArrayList<Product>();

		while(cursor.moveToNext()){
			int proid = cursor.getInt(cursor.getColumnIndex("proid"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String pic =  cursor.getString(cursor.getColumnIndex("pic"));
			int isfavorite = cursor.getInt(cursor.getColumnIndex("isfavorite"));
			
			Product product = new Product();
			product.id=proid;
			product.name=name;
			product.icon=pic;
			product.isfavorite=isfavorite;

			products.add(product);
		}
		cursor.close();
		db.close();
		return products;
	}

	public List<Product> findAllScan() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Same mapping as findAllFavorite but for isfavorite 0, so an empty history gives an empty
		// list, never null.
		Cursor cursor = db.rawQuery("select * from record where isfavorite =? order by time desc", new String[]{"0"});
		List<Product> products = new ArrayList<Product>();

		while(cursor.moveToNext()){
			int proid = cursor.getInt(cursor.getColumnIndex("proid"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String pic =  cursor.getString(cursor.getColumnIndex("pic"));
			int isfavorite = cursor.getInt(cursor.getColumnIndex("isfavorite"));

			Product product = new Product();
			product.id=proid;
			product.name=name;
			product.icon=pic;
			product.isfavorite=isfavorite;

			products.add(product);
		}

		cursor.close();
		db.close();
		return products;
	}

	public void deleteScan(int proid){
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes every scan row with this product id, duplicates included, while favorite rows
		// with the same id stay.
		db.execSQL("delete from record where proid =? and isfavorite =?",new Object[]{proid,0});
		db.close();
	}
	
	public void deleteFavorite(int proid){
		SQLiteDatabase db = helper.getWritableDatabase();
		 db.execSQL("delete from record where proid =? and isfavorite =?",new Object[]{proid,1});
		 db.close();
	}

}
