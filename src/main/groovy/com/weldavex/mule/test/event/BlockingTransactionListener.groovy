/*
 * Lets a test block until a Mule transaction commits or rolls back, keyed by its string id. Each
 * id gets one commit latch and one rollback latch, created by a began notification or by the first
 * wait, whichever comes first. Committed and rolled-back notifications release the matching latch
 * if it already exists. Latches are never removed, so waiting again on an id that was already
 * released returns true at once.
 */
package com.weldavex.mule.test.event

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.mule.api.MuleMessage
import org.mule.api.context.notification.TransactionNotificationListener
import org.mule.context.notification.TransactionNotification
import org.mule.util.concurrent.Latch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BlockingTransactionListener extends BaseBlockingListener<TransactionNotification> implements TransactionNotificationListener<TransactionNotification> {

  /**
   * Per-transaction latches in concurrent maps, so notification threads read them safely; the
   * create methods below lock on each map while adding to it.
   */
  Map<String, Latch> commitLatches = new ConcurrentHashMap<>()
  Map<String, Latch> rollbackLatches = new ConcurrentHashMap<>()

  private transient static final Logger log = LoggerFactory.getLogger(BlockingTransactionListener)

  BlockingTransactionListener() {
    super(1)
  }

  @Override
  protected boolean matches(TransactionNotification notification) {
    log.debug("Checking notification ${notification}")
    // Only began notifications count as matches.
    return TransactionNotification.TRANSACTION_BEGAN == notification.action
  }

  @Override
  protected MuleMessage getMessage(TransactionNotification notification) {
    null
  }

  @Override
  protected void onMatched(TransactionNotification notification) {
    createCommitLatch(notification.transactionStringId)
    createRollbackLatch(notification.transactionStringId)
  }

  @Override
  void onNotification(TransactionNotification notification) {
    super.onNotification(notification)

    // An outcome for an id that has no latch yet is dropped, so a later wait on that id times out.
    if (TransactionNotification.TRANSACTION_COMMITTED == notification.action && commitLatches.containsKey(notification.transactionStringId)) {
      log.debug("Transaction committed: ${notification.transactionStringId}")
      commitLatches[notification.transactionStringId].release()
    }
    if (TransactionNotification.TRANSACTION_ROLLEDBACK == notification.action && rollbackLatches.containsKey(notification.transactionStringId)) {
      log.debug("Transaction rolled back: ${notification.transactionStringId}")
      rollbackLatches[notification.transactionStringId].release()
    }
  }

  /**
   * Creating the latch before awaiting lets a test start waiting before the transaction begins;
   * the timeout is in milliseconds, and the result is false if it runs out.
   */
  boolean waitForCommit(String transactionId, long timeout) {
    createCommitLatch(transactionId)
    log.debug("Awaiting commit for transaction ${transactionId}")
    return commitLatches[transactionId].await(timeout, TimeUnit.MILLISECONDS)
  }

  boolean waitForRollback(String transactionId, long timeout) {
    createRollbackLatch(transactionId)
    log.debug("Awaiting rollback for transaction ${transactionId}")
    return rollbackLatches[transactionId].await(timeout, TimeUnit.MILLISECONDS)
  }

  private void createCommitLatch(String transactionId) {
    // Locking makes the check-then-put atomic, so a concurrent began notification and waiter share
    // one latch.
    synchronized (commitLatches) {
      if (!commitLatches.containsKey(transactionId)) {
        commitLatches.put(transactionId, new Latch())
      }
    }
  }

  private void createRollbackLatch(String transactionId) {
    synchronized (rollbackLatches) {
      if (!rollbackLatches.containsKey(transactionId)) {
        rollbackLatches.put(transactionId, new Latch())
      }
    }
  }

  /**
   * Uses a 10000 ms timeout, that is ten seconds.
   */
  boolean waitForCommit(String transactionId) {
    return waitForCommit(transactionId, 10000)
  }

  boolean waitForRollback(String transactionId) {
    return waitForRollback(transactionId, 10000)
  }
}
