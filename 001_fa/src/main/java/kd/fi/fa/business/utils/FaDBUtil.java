/*
 * Thin static pass-through to the platform DB class. Each method forwards its arguments unchanged
 * and returns DB's result, so query, batch and execute calls go through one entry point.
 */
package kd.fi.fa.business.utils;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 数据库工具类
 */
public class FaDBUtil {


    public static DataSet queryDataSet( String algoKey, DBRoute dbRoute,  String sql){
        return DB.queryDataSet(algoKey,dbRoute,sql);
    }

    public static DataSet queryDataSet( String algoKey, DBRoute dbRoute,  String sql,Object[] params){
        return DB.queryDataSet(algoKey,dbRoute,sql,params);
    }
    public static DataSet queryDataSet( String algoKey, DBRoute dbRoute,  SqlBuilder sb){
        return DB.queryDataSet(algoKey,dbRoute,sb);
    }


    public static long[] genGlobalLongIds(int count) {
        // Returns count new ids from the global id generator in a single call.
        return DB.genGlobalLongIds(count);
    }

    public static int[] executeBatch( DBRoute dbRoute,  String sql, List<Object[]> paramsList){
        return DB.executeBatch(dbRoute,sql,paramsList);
    }

    public static boolean execute( DBRoute dbRoute,  SqlBuilder sb){
        return DB.execute(dbRoute, sb) ;
    }
}
