/*
 * Keeps a list of duplicate-name conflicts for each release uuid and recognizes duplicate-name
 * exceptions. A release calls init, then put for each conflict; getDupInfo reads the list, and
 * finish removes it.
 */
package edu.bratato.platform.service.modelpackage.release.util;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class DupInfoUtil {

    /**
     * The concurrent map lets releases with different uuids share this singleton, although each
     * uuid's list is a plain LinkedList.
     */
    ConcurrentHashMap<String, List<DupInfo>> dupInfo = new ConcurrentHashMap<>();

    public void init(String uuid){
        if(dupInfo.containsKey(uuid)){
            dupInfo.get(uuid).clear();
        }else{
            dupInfo.put(uuid,new LinkedList<>());
        }
    }

    public void put(String uuid, DupInfo dupInfo){
       // Requires init(uuid) first, because get returns null for an unknown uuid.
       this.dupInfo.get(uuid).add(dupInfo);
    }

    public List<DupInfo> getDupInfo(String uuid){
        return dupInfo.get(uuid);
    }

    public void finish(String uuid){
        dupInfo.remove(uuid);
    }

    public boolean isDupError(Exception e){
        // Returns true only for a PlatformException whose code is DuplicateName.
        return e instanceof PlatformException && ((PlatformException) e).getCode() == PlatformException.Code.DuplicateName;
    }

}
