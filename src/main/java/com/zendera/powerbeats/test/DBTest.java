/*
 * Creates a CommonDBM from the Context given to the constructor and keeps it in a field, next to a
 * Cursor field, for database queries.
 */
package com.zendera.powerbeats.test;

import android.content.Context;
import android.database.Cursor;

import com.zendera.powerbeats.db.CommonDBM;

//这里进行测试该APP的DB
public class DBTest {
	//用于公用数据库的管理
		private CommonDBM comdbm;
		
		private Cursor cursor;
	 public DBTest(Context context){
		 //初始化
		 comdbm=new CommonDBM(context);
		 
	 }
	 public void QueryMovementDB(){
		}
	 
	 
}
