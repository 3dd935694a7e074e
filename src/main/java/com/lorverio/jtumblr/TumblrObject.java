package com.lorverio.jtumblr;

/**
 * Base of the API's response wrappers, which hold a meta block and the response body.
 */
public abstract class TumblrObject {

    /**
     * The meta block of a response: the HTTP status (e.g. "201" for a created post) and its
     * message.
     */
    public static class Meta {
        private String status;
        private String msg;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
