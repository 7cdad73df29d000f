/*
 * Order lifecycle states, declared from searching through to completed or cancelled.
 */
package uz.gotaksi.client.data

enum class OrderStatus { SEARCHING, ACCEPTED, ARRIVED, IN_PROGRESS, COMPLETED, CANCELLED }
