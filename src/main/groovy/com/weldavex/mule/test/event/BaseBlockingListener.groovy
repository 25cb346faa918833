/*
 * Blocks a test thread until a set number of matching Mule server notifications arrive, collecting
 * each match's message. Subclasses define matching and extraction; the message is queued before
 * the latch counts down, so a released waiter sees it.
 */
package com.weldavex.mule.test.event

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.mule.api.MuleMessage
import org.mule.api.context.notification.ServerNotification
import org.slf4j.Logger
import org.slf4j.LoggerFactory

// uses CountDownLatch to block current thread until notifications come in
// also collects messages into a shared queue
abstract class BaseBlockingListener<T extends ServerNotification> {

  Logger log = LoggerFactory.getLogger(getClass())

  private final CountDownLatch latch
  private ConcurrentLinkedQueue<MuleMessage> messageQueue = new ConcurrentLinkedQueue<MuleMessage>()

  /**
   * The latch never resets; matches past expectedCount still queue messages.
   */
  BaseBlockingListener(Integer expectedCount = 1) {
    latch = new CountDownLatch(expectedCount)
  }

  protected abstract boolean matches(T notification)

  protected abstract MuleMessage getMessage(T notification)

  protected void onMatched(T notification) {
    putMessage(getMessage(notification))
  }

  void onNotification(T notification) {
    if (matches(notification)) {
      onMatched(notification)
      latch.countDown()
      log.debug("Latch count={}", latch.count)
    }
  }

  /**
   * True once the count hits zero, false on timeout.
   */
  Boolean waitForMessages(long timeout = 10000) {
    log.info("Waiting for latch to release with {} messages remaining", latch.count)

    latch.await(timeout, TimeUnit.MILLISECONDS)
  }

  List<MuleMessage> getMessages() {
    // Copies the queue into a snapshot later notifications won't change.
    new LinkedList(messageQueue)
  }

  protected void putMessage(MuleMessage message) {
    messageQueue.offer(message)
  }

  public final CountDownLatch getLatch() {
    latch
  }
}
