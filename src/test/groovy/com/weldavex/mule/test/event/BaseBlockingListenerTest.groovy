/*
 * Checks BaseBlockingListener through a real ServerNotificationManager. A CommitListener subclass
 * needs two matching notifications. Each test fires transaction notifications through fire() and
 * then waits on the listener. JUnit builds a new instance for each test, so each test gets a new
 * listener and manager, while the Mule context is static and shared. Began notifications are fired
 * between commits to show that matches() keeps them out of both the count and the recorded
 * messages.
 */
package com.weldavex.mule.test.event

import static org.mule.context.notification.TransactionNotification.TRANSACTION_BEGAN
import static org.mule.context.notification.TransactionNotification.TRANSACTION_COMMITTED

import org.junit.Test
import org.mule.DefaultMuleMessage
import org.mule.api.MuleMessage
import org.mule.api.context.notification.TransactionNotificationListener
import org.mule.context.DefaultMuleContextBuilder
import org.mule.context.notification.ServerNotificationManager
import org.mule.context.notification.TransactionNotification
import org.mule.transaction.XaTransaction

class BaseBlockingListenerTest {

  static muleContext = new DefaultMuleContextBuilder().buildMuleContext()

  // Matches committed notifications only; the message payload is the transaction id.
  static class CommitListener extends BaseBlockingListener<TransactionNotification> implements TransactionNotificationListener<TransactionNotification> {
    // The count of two means waitForMessages returns true only after two commits.
    CommitListener() { super(2) }

    protected boolean matches(TransactionNotification notification) { notification.action == TRANSACTION_COMMITTED }

    protected MuleMessage getMessage(TransactionNotification notification) {
      new DefaultMuleMessage(notification.transactionStringId, muleContext)
    }
  }

  CommitListener listener = new CommitListener()
  ServerNotificationManager manager = new ServerNotificationManager().with {
    setMuleContext(muleContext)
    // Maps the listener interface to the notification type so that addListener routes transaction
    // notifications to this listener.
    addInterfaceToType(TransactionNotificationListener, TransactionNotification)
    addListener(listener)
    it
  }

  /**
   * Each call uses a fresh XaTransaction, so every payload id is distinct and can be traced back
   * to one fired notification.
   */
  private String fire(int action) {
    def transaction = new XaTransaction(muleContext)
    manager.fireNotification(new TransactionNotification(transaction, action))
    transaction.id
  }

  @Test
  void releasesOnceCountIsReachedWithMessagesInOrderAndSnapshotsStayFixed() {
    def first = fire(TRANSACTION_COMMITTED)
    fire(TRANSACTION_BEGAN)
    def second = fire(TRANSACTION_COMMITTED)

    assert listener.waitForMessages(1000)
    // Taken before the third commit: the asserts check that this copy stays at two while a later
    // read shows three.
    def snapshot = listener.messages
    def third = fire(TRANSACTION_COMMITTED)
    assert snapshot*.payload == [first, second]
    assert listener.messages*.payload == [first, second, third]
  }

  @Test
  void timesOutWhenTooFewMatch() {
    fire(TRANSACTION_COMMITTED)
    fire(TRANSACTION_BEGAN)

    // Only one commit matches, below the count of two, so the wait gives up after 200 ms and
    // returns false.
    assert !listener.waitForMessages(200)
  }
}
