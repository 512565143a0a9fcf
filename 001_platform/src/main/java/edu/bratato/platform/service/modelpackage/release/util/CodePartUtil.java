/*
 * Uploads a file as a release part through PartService, building the request from the given cname
 * and a note.
 */
package edu.bratato.platform.service.modelpackage.release.util;

import edu.bratato.platform.service.part.PartService;
import edu.bratato.platform.service.part.req.AssemblePartReq;
import edu.bratato.platform.utils.ApacheBase64Util;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CodePartUtil {

    @Autowired
    PartService partService;

    /**
     * The note is Base64-encoded before it is stored, so anything reading it back must decode it.
     * The upload runs inside a Spring transaction.
     */
    @Transactional
    public void uploadParts(File file, String cname, String note) {
        AssemblePartReq assemblePartReq = new AssemblePartReq();
        //设置cname
        assemblePartReq.setCname(cname);
        //设置备注
        assemblePartReq.setNote(ApacheBase64Util.encode(note));
        //调用uploadReleasePartFile方法进行部件上传
        partService.uploadReleasePartFile(file, true, true, assemblePartReq);
    }

}
