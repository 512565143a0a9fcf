package edu.bratato.platform.service.modelpackage.util;

import org.springframework.stereotype.Component;

/**
 * 模型包中用户密码的编码器. UserCC 注入它, 但未调用任何成员 (用户密码以 md5 保存, 原样释放).
 */
@Component("modelPackagePasswordEncoder")
public class PasswordEncoder {
}
