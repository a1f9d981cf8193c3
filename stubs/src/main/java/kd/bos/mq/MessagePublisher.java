// Stand-in for the host platform's message publisher (kd.bos API); not the real platform.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
