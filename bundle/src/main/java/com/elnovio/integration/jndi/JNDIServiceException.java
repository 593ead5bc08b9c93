/*
 * Unchecked exception for JNDI service failures that can carry a message, a nested cause, or both,
 * and passes them unchanged to RuntimeException.
 */
package com.elnovio.integration.jndi;

/**
 * A service exception able to provide nested information  
 *
 */
	public class JNDIServiceException extends RuntimeException {

		private static final long serialVersionUID = -1552902179646064404L;
		
		public JNDIServiceException() {
			super();
		}
		
		public JNDIServiceException(String msg) {
			super(msg);
		}
		
		public JNDIServiceException(Throwable cause) {
			super(cause);
		}
		
		public JNDIServiceException(String msg, Throwable cause) {
			super(msg, cause);
		}
		
		/**
		 * When writebleStackTrace is false, no stack trace is captured or kept.
		 */
		public JNDIServiceException(String msg, Throwable cause, boolean enableSuppression, boolean writebleStackTrace) {
			super(msg, cause, enableSuppression, writebleStackTrace);
		}
		
	}
