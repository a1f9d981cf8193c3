// Stand-in for the host platform's queue consumer interface (kd.bos API); not the real platform.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
