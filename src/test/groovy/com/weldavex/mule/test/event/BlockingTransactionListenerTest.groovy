/*
 * Exercises BlockingTransactionListener through a real ServerNotificationManager, firing
 * notification sequences for two XaTransaction objects with fire() and then waiting on their ids.
 * The tests pin down several rules. A commit releases the commit wait but not the rollback wait,
 * and a rollback releases the rollback wait. A commit for an id that never had a began
 * notification is not recorded. One transaction's outcome does not release a wait on the other.
 * One test starts the wait on a separate thread before anything is fired, to show that a wait
 * already in progress is released.
 */
package com.weldavex.mule.test.event

import static org.mule.context.notification.TransactionNotification.TRANSACTION_BEGAN
import static org.mule.context.notification.TransactionNotification.TRANSACTION_COMMITTED
import static org.mule.context.notification.TransactionNotification.TRANSACTION_ROLLEDBACK

import org.junit.Test
import org.mule.api.context.notification.TransactionNotificationListener
import org.mule.context.DefaultMuleContextBuilder
import org.mule.context.notification.ServerNotificationManager
import org.mule.context.notification.TransactionNotification
import org.mule.transaction.XaTransaction

class BlockingTransactionListenerTest {

  static muleContext = new DefaultMuleContextBuilder().buildMuleContext()

  BlockingTransactionListener listener = new BlockingTransactionListener()
  ServerNotificationManager manager = new ServerNotificationManager().with {
    setMuleContext(muleContext)
    addInterfaceToType(TransactionNotificationListener, TransactionNotification)
    addListener(listener)
    it
  }
  XaTransaction first = new XaTransaction(muleContext)
  XaTransaction second = new XaTransaction(muleContext)

  /**
   * Fires the actions in the order given for one transaction, so began can be sent before the
   * commit or rollback.
   */
  private void fire(XaTransaction transaction, int... actions) {
    actions.each { manager.fireNotification(new TransactionNotification(transaction, it)) }
  }

  @Test
  void commitReleasesCommitWaitOnly() {
    fire(first, TRANSACTION_BEGAN, TRANSACTION_COMMITTED)

    assert listener.waitForMessages(1000)
    assert listener.waitForCommit(first.id)
    assert !listener.waitForRollback(first.id, 200)
  }

  @Test
  void rollbackReleasesRollbackWait() {
    fire(first, TRANSACTION_BEGAN, TRANSACTION_ROLLEDBACK)

    assert listener.waitForRollback(first.id)
  }

  @Test
  void waitStartedBeforeBeganIsReleasedByCommit() {
    def result = null
    def waiter = Thread.start { result = listener.waitForCommit(first.id, 5000) }
    // Spins until the waiter is parked in its timed wait or has ended, so the notifications below
    // arrive after the wait has begun.
    while (waiter.alive && waiter.state != Thread.State.TIMED_WAITING) {
      Thread.yield()
    }
    fire(first, TRANSACTION_BEGAN, TRANSACTION_COMMITTED)
    waiter.join()

    assert result
  }

  @Test
  void commitForUnknownIdIsDropped() {
    fire(first, TRANSACTION_COMMITTED)

    // No began was fired for first, so the commit is dropped and the wait times out.
    assert !listener.waitForCommit(first.id, 200)
  }

  @Test
  void transactionsDoNotReleaseEachOther() {
    fire(first, TRANSACTION_BEGAN)
    fire(second, TRANSACTION_BEGAN, TRANSACTION_COMMITTED)
    // The rollback for first comes after second has committed, so neither transaction's wait is
    // released by the other's outcome.
    fire(first, TRANSACTION_ROLLEDBACK)

    assert !listener.waitForCommit(first.id, 200)
    assert !listener.waitForRollback(second.id, 200)
  }
}
