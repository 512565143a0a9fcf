/*
 * Gathers display items from every Showable bean in ascending show number order. The constructor
 * sorts the injected list once. Each getOptions call submits one GetShowUpItem task per Showable
 * to a new seven-thread pool, with all tasks sharing one Environment, and collects the results in
 * the sorted order.
 */
package edu.bratato.platform.service.modelpackage.showup;

import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShowUpManager{

    private final List<Showable> showList;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    /**
     * Sorts the injected list in place; a Showable returning a null show number makes the
     * comparator throw.
     */
    @Autowired
    public ShowUpManager(List<Showable> showList){
        //根据ShowNumber升序排序所有的Showable
        Collections.sort(showList, Comparator.comparing(Showable::getShowNumber));
        this.showList = showList;
    }

    public List<ShowUpItem> getOptions() {
        // A fresh pool is created on every call and shut down in the finally block, so its threads
        // do not outlive the call.
        ExecutorService executorService = Executors.newFixedThreadPool(7);
        List<ShowUpItem> res = new ArrayList<>();
        List<Future<ShowUpItem>> futureList = new LinkedList<>();
        try {
            Environment env = environmentBuilder.buildEnvironment();
            //showList中存了所有的实现了Showable的类的对象，getOneItem是Showable的接口方法
            for (Showable show : showList) {
                //通过线程池多线程调用getOneItem方法,将线程返回值放入futureList中
                Future<ShowUpItem> future = executorService.submit(new GetShowUpItem(show,env));
                futureList.add(future);
            }
            //获得futureList的线程执行结果，放在res中返回
            for (Future<ShowUpItem> future : futureList) {
                try{
                    // get blocks until that task finishes. A failed task is skipped, so res can be
                    // shorter than showList while the remaining items keep their sorted order.
                    res.add(future.get());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } finally {
            executorService.shutdown();
        }
        return res;
    }
}
