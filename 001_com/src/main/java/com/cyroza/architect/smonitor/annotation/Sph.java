/*
 * Declares flow-control limits for a method or type, read at runtime: a concurrency limit, an
 * average-elapsed-time limit, a concurrency limit for low traffic, which kind of limit applies,
 * and whether the limit is shared across a cluster. SphConfig.calculateCount adds up the
 * countValve values above zero.
 */
package com.cyroza.architect.smonitor.annotation;

import com.taobao.common.stable.ValveType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Sph {

    /**
     * 方法并发数的阀值设置方式，如果countValve <=0，不会设置并发数的阀值
     */
    int countValve();

    /**
     * 方法或接口平均调用时间的阀值设置方式，值为>0的整数
     */
    int avgElpasedValve() default -1;

    /*
     *  当方法或接口qps低于某个量级时使用的并发阀值
     */
    int lowCountValve() default -1;

    /**
     * 阀值类型,设置是并发数阀值还是平均时间阀值.默认为countValve
     */
    ValveType valueType() default ValveType.COUNT_VALVE_TYPE;

    /**
     * 阀值是否需要设置为一个集群中所有机器分享的阀值设置值
     * true:需要，false: 不需要
     */
    boolean share() default false;
}
