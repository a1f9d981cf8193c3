// Stand-in runtime (not the real platform): the in-process message queue. A published message is
// handed at once to a new instance of the consumer bound to its region/queue, on the caller's
// thread. As with a real queue, the consumer's exception does not reach the publisher; it is printed.
package kd.bos.stub.runtime;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class Messages {
    private static final AtomicLong IDS = new AtomicLong();

    private Messages() {
    }

    /** Delivers the message; returns what the consumer did with it: "ack", "discard", "none" or "error: ...". */
    public static String publish(String region, String queue, Object message) {
        String id = queue + "-" + IDS.incrementAndGet();
        String[] outcome = {"none"};
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                outcome[0] = "ack";
            }

            @Override
            public void discard(String messageId) {
                outcome[0] = "discard";
            }
        };
        try {
            String cls = Bindings.consumer(region, queue);
            MessageConsumer consumer = (MessageConsumer) Class.forName(cls).getDeclaredConstructor().newInstance();
            consumer.onMessage(message, id, false, acker);
        } catch (Throwable e) {
            System.err.println("message " + id + " failed: " + e);
            e.printStackTrace();
            return "error: " + e;
        }
        return outcome[0];
    }
}
