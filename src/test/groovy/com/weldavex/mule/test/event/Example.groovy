/*
 * Example: registers a BlockingTransactionListener with mule-core's notification manager, fires
 * began, committed and rolled-back notifications for two transactions, and prints what it sees.
 */
package com.weldavex.mule.test.event

import org.mule.api.context.notification.TransactionNotificationListener
import org.mule.context.DefaultMuleContextBuilder
import org.mule.context.notification.ServerNotificationManager
import org.mule.context.notification.TransactionNotification
import org.mule.transaction.XaTransaction

class Example {

  static void main(String[] args) {
    def muleContext = new DefaultMuleContextBuilder().buildMuleContext()
    ServerNotificationManager manager = new ServerNotificationManager()
    manager.setMuleContext(muleContext)
    // The interface must be mapped to the notification type before addListener, or the listener is
    // not routed transaction notifications.
    manager.addInterfaceToType(TransactionNotificationListener, TransactionNotification)
    // The manager is wired by hand here, in the same way the tests build theirs.
    BlockingTransactionListener listener = new BlockingTransactionListener()
    manager.addListener(listener)

    def committed = new XaTransaction(muleContext)
    def rolledBack = new XaTransaction(muleContext)
    // Each transaction gets a began before its outcome, because the tests show a commit without a
    // prior began is dropped.
    manager.fireNotification(new TransactionNotification(committed, TransactionNotification.TRANSACTION_BEGAN))
    manager.fireNotification(new TransactionNotification(committed, TransactionNotification.TRANSACTION_COMMITTED))
    manager.fireNotification(new TransactionNotification(rolledBack, TransactionNotification.TRANSACTION_BEGAN))
    manager.fireNotification(new TransactionNotification(rolledBack, TransactionNotification.TRANSACTION_ROLLEDBACK))

    // No timeout is passed to these three calls, so they use the listener's default.
    println "waitForMessages: ${listener.waitForMessages()}"
    println "waitForCommit(${committed.id}): ${listener.waitForCommit(committed.id)}"
    println "waitForRollback(${rolledBack.id}): ${listener.waitForRollback(rolledBack.id)}"
    // No fired notification carries this id, so this wait runs its full 200 ms and prints false.
    println "waitForCommit(never-ends, 200 ms): ${listener.waitForCommit('never-ends', 200)}"
    // Disposes the manager only after every wait has returned.
    manager.dispose()
  }
}
