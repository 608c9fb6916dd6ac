/*
 * Describes a guarded call: execute runs the wrapped work, and getParamater supplies the resource
 * and request to test for each check type. Paramater instances come only from the static
 * factories. The factories differ in whether the resource or the request is fixed to a LOCAL enum
 * value, and in which SphConvertEnum they attach.
 */
package com.taobao.common.flow.domain;

import java.util.Map;

public interface SphCall {

    /**
     * sentinel通过execute方法，对你的方法进行调用
     * 如果不满足则抛异常
     */
    Object execute() throws Throwable;

    /**
     * 针对的资源和请求
     */
    Map<SphTypeEnum, Paramater> getParamater();

    /**
     * Holds one resource/request pair plus its conversion mode; the private constructor accepts
     * the request as a String even though the field is typed Object.
     */
    public class Paramater {
        private Object resource;
        private Object request;
        SphConvertEnum convertEnum;

        private Paramater(Object resource, String request, SphConvertEnum convertEnum) {
            this.resource = resource;
            this.request = request;
            this.convertEnum = convertEnum;
        }

        public Object getResource() {
            return resource;
        }

        public Object getRequest() {
            return request;
        }

        public SphConvertEnum getConvertEnum() {
			return convertEnum;
		}

        public static Paramater instanceIF(Object resource, String ip) {
            return new Paramater(resource, ip, SphConvertEnum.CONVERT);
        }

        /**
         * The only factory that fixes the request to SphReqEnum.LOCAL and uses NO_CONVERT; the
         * caller supplies just the resource.
         */
        public static Paramater instanceDF(Object resource) {
            return new Paramater(resource, SphReqEnum.LOCAL.getType(), SphConvertEnum.NO_CONVERT);
        }

        /**
         * Resource is fixed to the SphResEnum.LOCAL prefix string and only the ip varies;
         * instanceAB and instanceQA build the same value.
         */
        public static Paramater instanceAF(String ip) {
            return new Paramater(SphResEnum.LOCAL.getType(), ip, SphConvertEnum.CONVERT);
        }

        public static Paramater instanceIB(Object resource, String ip) {
            return new Paramater(resource, ip, SphConvertEnum.CONVERT);
        }

        public static Paramater instanceDiyB(Object resource, String ip) {
            return new Paramater(resource, ip, SphConvertEnum.CONVERT);
        }

        public static Paramater instanceAB(String ip) {
        	return new Paramater(SphResEnum.LOCAL.getType(), ip, SphConvertEnum.CONVERT);
        }

        /**
         * This and instanceDiyW are the only factories that attach CONVERT_AND_ROLLBACK.
         */
        public static Paramater instanceIW(Object resource, String ip) {
        	return new Paramater(resource, ip, SphConvertEnum.CONVERT_AND_ROLLBACK);
        }

        public static Paramater instanceDiyW(Object resource, String ip) {
        	return new Paramater(resource, ip, SphConvertEnum.CONVERT_AND_ROLLBACK);
        }

        public static Paramater instanceQA(String ip) {
        	return new Paramater(SphResEnum.LOCAL.getType(), ip, SphConvertEnum.CONVERT);
        }

        public static Paramater instanceQI(Object resource, String ip) {
        	return new Paramater(resource, ip, SphConvertEnum.CONVERT);
        }
    }
}
