// Stand-in for the host platform's message acknowledger (kd.bos API); not the real platform.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
