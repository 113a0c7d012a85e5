/*
 * Keeps the most recent capacity values in a circular singly linked list: nodes are appended until
 * capacity is reached, after which each add overwrites the oldest node in place. forEach visits
 * nodes from oldest to newest.
 */
package com.zenrivio.batteryadvisor.contribution;

public class LinkedRing<E> {
    public interface Visitor<T> {
        public void visit(Node<T> node);
    };

    public static class Node<T> {
        private T value;
        private Node<T> next;

        public Node() {

        }

        public Node(final T value) {
            this.value = value;
            this.next = null;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public void setNext(final Node<T> next) {
            this.next = next;
        }

        public Node<T> getNext() {
            return this.next;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("data:").append(value)
            .append(", next:").append(next);
            return "LinkedRing Node detail:" + sb.toString();
        }
    }

    private Node<E> head;
    private Node<E> tail;

    private int size = 0;
    private int capacity = 5;

    public LinkedRing() {}

    /**
     * Zero or negative capacity falls back to 5.
     */
    public LinkedRing(int capacity) {
        this.capacity = capacity <= 0 ? 5 : capacity;
    }

    public void add(final E obj) {
        if (head == null) {
            head = new Node<E>(obj);
            tail = head;
            tail.setNext(head);
        }
        else {
            if (size < capacity) {
                Node<E> newNode = new Node<E>(obj);
                tail.setNext(newNode);
                newNode.setNext(head);
                tail = newNode;
            }
            else {
                // When full, tail.getNext() is the oldest node; moving tail there and overwriting
                // it makes it the newest. Example with capacity 3: adding a, b, c, d leaves b, c,
                // d.
                tail = tail.getNext();
                tail.setValue(obj);
            }
        }
        // size keeps counting past capacity; only the size < capacity test reads it.
        ++size;
        System.out.println("Added " + size + ", " + obj.toString());
    }

    public void forEach(Visitor<E> v) {
        if (tail == null)
            return;

        // Starting after tail and stopping once tail is visited covers each node once, oldest
        // first.
        Node<E> cur = tail;
        do {
            cur = cur.getNext();
            v.visit(cur);
        } while (cur != tail);
    }
}
