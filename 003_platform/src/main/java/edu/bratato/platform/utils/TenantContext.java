/*
 * Thread-local tenant name shared by the interceptor and the resolver.
 */
package edu.bratato.platform.utils;

/**
 * 用于存放租户信息
 */
public class TenantContext {
    public static ThreadLocal<String> tenantName = new ThreadLocal<>();
}
