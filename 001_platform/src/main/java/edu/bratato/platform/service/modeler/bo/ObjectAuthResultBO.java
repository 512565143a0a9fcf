/*
 * Sorts objects after a permission filter into two lists: those that passed and those that did
 * not.
 */
package edu.bratato.platform.service.modeler.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** * 对象权限筛选结果集
 *  * positiveList 是存放满足筛选条件的对象列表
 * negativeList 是存放不满足筛选条件的对象列表
 */
public class ObjectAuthResultBO implements Serializable {

	 /** 存放满足的筛选结果
      */
     ArrayList<Object> positiveList = new ArrayList<>();

     /** 存放不满足的筛选结果
      */
     ArrayList<Object> negativeList=new ArrayList<>();

     /**
      * Both getters return the live backing lists, so callers fill the result by adding to them.
      */
     public List<Object> getPositiveList(){
         return this.positiveList;
     }
    public  List<Object> getNegativeList(){
         return this.negativeList;
     }
}
