/*
 * Logs JMS messages that arrive either through the listener callback or as generic work data.
 * process logs the data, casts it to a Message and passes it to onMessage, which logs it again.
 */
package examples.pl.plugins.integration.inbound.jmsadapter;

import aQute.bnd.annotation.component.Component;

import gw.api.integration.inbound.work.Handler;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(provide=JMSTextMessageLogger.class)
public class JMSTextMessageLogger implements MessageListener, Handler{
  
  private final static Logger log= LoggerFactory.getLogger(JMSTextMessageLogger.class); 	
  
  @Override
  public void onMessage(Message msg) {
   log.info("{}.onMessage: {}",this, msg);
  }
  
  
  @Override
  public void process(Object data) {
    log.info("{}.process: {}",this, data);
    // The cast throws ClassCastException when data is not a Message, while null passes through.
    onMessage(Message.class.cast(data));	  
  }



}
