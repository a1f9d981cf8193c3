// Stand-in for the host platform's message-queue factory (kd.bos API); not the real platform.
// Publishing hands the message at once to the bound consumer (kd.bos.stub.runtime.Messages).
package kd.bos.mq;

import kd.bos.stub.runtime.Messages;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher of " + queue + " is closed");
                }
                Messages.publish(region, queue, message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
