/*
 * Names two data access styles, ORM and SQL, each carrying its own identifier as its type string.
 */
package kd.fi.fa.business;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum DBTypeEnum {
		/**
		 * 平台框架
		 */
       ORM("ORM"),
       SQL("SQL");
       
       private String type;
       
       private DBTypeEnum(String type){
    	   this.type = type;
       }
       
       public String getType(){
    	   return type;
       }
}
