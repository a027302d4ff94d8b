/*
 * Keeps TransferPayload items in first-in, first-out order. getTop and pop read index 0, so both
 * throw when the queue is empty.
 */
package com.drasarix.comm

class SendQueue {

  private val queue = ArrayList<TransferPayload>()

  fun getSize(): Int {
    return queue.size
  }

  fun getTop(): TransferPayload {
    return queue[0]
  }

  fun pop(): TransferPayload {
    val first = queue[0]
    queue.removeAt(0)
    return first
  }

  fun push(item: TransferPayload) {
    queue.add(item)
  }
}
