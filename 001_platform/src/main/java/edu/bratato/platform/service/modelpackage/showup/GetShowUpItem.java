/*
 * Wraps one Showable and a shared Environment so that ShowUpManager can run its getOneItem call as
 * a task on a thread pool.
 */
package edu.bratato.platform.service.modelpackage.showup;

import edu.bratato.platform.service.org.bo.Environment;

import java.util.concurrent.Callable;

/**用来执行Showable.getOneItem方法的线程函数*/
public class GetShowUpItem implements Callable<ShowUpItem> {

    Showable showable;
    Environment environment;

    public GetShowUpItem(Showable showable, Environment environment){
        this.showable = showable;
        this.environment = environment;
    }

    @Override
    public ShowUpItem call(){
        return showable.getOneItem(environment);
    }

}
