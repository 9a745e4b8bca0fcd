package com.jaltanex.ember.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.messaging.Message;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * {@link SimpMessagingTemplate} that refuses to publish mid-transaction.
 *
 * <p>Every send made while transaction synchronization is active is held
 * until that transaction commits, and dropped if it does not. Outside a
 * transaction, messages are sent immediately.
 *
 * <p>It is a {@code @Primary} wrapper around the container bean named
 * {@code brokerMessagingTemplate}, injected by qualifier so this wrapper
 * does not inject itself.
 */
@Component
@Primary
public class TransactionAwareMessagingTemplate extends SimpMessagingTemplate {

    /**
     * The container's template that really publishes; buffered and immediate sends both go through
     * it.
     */
    private final SimpMessagingTemplate delegate;

    public TransactionAwareMessagingTemplate(
            @Qualifier("brokerMessagingTemplate") SimpMessagingTemplate delegate) {
        // Reuse the container template's channel and inherit the rest of its
        // configuration explicitly.
        super(delegate.getMessageChannel());
        this.delegate = delegate;
        // The channel alone is not enough: converter, user prefix, header initializer and timeout
        // are copied too, so sends through this wrapper match the delegate's.
        setMessageConverter(delegate.getMessageConverter());
        setUserDestinationPrefix(delegate.getUserDestinationPrefix());
        setHeaderInitializer(delegate.getHeaderInitializer());
        setSendTimeout(delegate.getSendTimeout());
    }

    @Override
    protected void doSend(String destination, Message<?> message) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            // No enclosing unit of work: publish immediately.
            delegate.send(destination, message);
            return;
        }
        // While synchronization is active, the message waits in this transaction's buffer and is
        // published only after commit.
        pendingForCurrentTransaction().add(new Pending(destination, message));
    }

    /**
     * Reuses the buffer already registered for this wrapper in the current transaction, so each
     * transaction gets one buffer and one callback however many sends it makes.
     */
    private List<Pending> pendingForCurrentTransaction() {
        for (TransactionSynchronization synchronization : TransactionSynchronizationManager.getSynchronizations()) {
            // Checking the owner keeps the buffers of two wrapper instances apart within one
            // transaction.
            if (synchronization instanceof SendOnCommit sendOnCommit && sendOnCommit.owner == this) {
                return sendOnCommit.pending;
            }
        }
        SendOnCommit sendOnCommit = new SendOnCommit(this);
        TransactionSynchronizationManager.registerSynchronization(sendOnCommit);
        return sendOnCommit.pending;
    }

    private record Pending(String destination, Message<?> message) {
    }

    /**
     * One buffer per wrapper and registered transaction synchronization; its
     * messages are sent only if the transaction commits.
     */
    private static final class SendOnCommit implements TransactionSynchronization {

        private final TransactionAwareMessagingTemplate owner;
        private final List<Pending> pending = new ArrayList<>();

        private SendOnCommit(TransactionAwareMessagingTemplate owner) {
            this.owner = owner;
        }

        @Override
        public void afterCompletion(int status) {
            // On rollback or an unknown outcome, the buffered messages are dropped and never sent.
            if (status != TransactionSynchronization.STATUS_COMMITTED) {
                return;
            }
            // Messages are sent in the order they were buffered, one by one; a failing send stops
            // the rest.
            for (Pending message : pending) {
                owner.delegate.send(message.destination(), message.message());
            }
        }
    }
}
