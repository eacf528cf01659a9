package com.galmelio.fot2pdf.tools;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Implements a generic linked list data structure.
 * A cursor is maintained and may be read, advanced, or
 * assigned.  Removing the element at the cursor will cause
 * its successor to be its new value.
 * <p>
 * When stepping through the list, the hasMoreElements()/nextElement()
 * pair behave like the cursors in many programming languages:
 * its recommended form of use is:
 *   <pre>
 *        l.reset();
 *        while (l.hasMoreElements()) {
 *            . . .
 *            x = l.nextElement();
 *            . . .
 *        }
 *   </pre>
 * Element insertion puts the new element just before the cursor.
 */
public class LinkedList {
    
    private Link head;
    private Link tail;
    /**
     * The cursor is the link after pre, or head when pre is null; pre is null at the start of the
     * list.
     */
    private Link pre = null;
    private int len;
    
    public LinkedList() {
        tail = null;
        head = null;
        len = 0;
    }
    
    /**
     * Resets the cursor to the first position of the list.
     */
    public void reset() {
        pre = null;
    }
    
    /**
     * Returns a value indicating whether or not the cursor
     * is at the end of the list.
     */
    public boolean hasMoreElements() {
        return cursor() != null;
    }
    
    /**
     * Advances the cursor to the next element in the list,
     * and returns that value.
     */
    public Object nextElement() {
        if (pre == null) {
            pre = head;
        } else {
            pre = pre.next;
        }
        if(pre == null) {
            throw new NoSuchElementException();
        }
        return pre.data;
    }
    
    /**
     * Retrieves the value at the cursor.
     */
    public Object currentElement() {
        Link cur = cursor();
        if(cur == null) {
            throw new NoSuchElementException();
        }
        return cur.data;
    }
    
    public void insert(Object o) {
        // The new link goes before the current cursor element and becomes pre, so the cursor still
        // points at the same element.
        Link link = new Link(o,cursor());
        if(pre != null) {
            pre.next = link;
            // Inserting after the tail makes the new link the tail.
            if (pre == tail) {
                tail = link;
            }
        } else {
            if(head == null) {
                tail = link;
            }
            head = link;
        }
        pre = link;
        len++;
    }
    
    public void appendcheck(Object o) {
        if (o != null) {
            append(o);
        }
    }
    
    public void append(Object o) {
        Link link = new Link(o, null);
        if(head == null) {
            tail = link;
            head = link;
        } else {
            tail.next = link;
            tail = link;
        }
        len++;
    }
    
    public void append(LinkedList l) {
        for (Enumeration enumeration = l.elements(); enumeration.hasMoreElements();) {
            append(enumeration.nextElement());
        }
    }
    
    public Object remove() {
        Link cur = cursor();
        
        if(cur == null) {
            throw new NoSuchElementException();
        }
        if(tail == cur) {
            // Removing the last element moves the tail back to pre, which is null if the list
            // becomes empty.
            tail = pre;
        }
        if(pre != null) {
            pre.next = cur.next;
        } else {
            head = cur.next;
        }
        len--;
        return cur.data;
    }
    
    public void delete(Object o) {
        reset();
        while(hasMoreElements()) {
            // Matches by identity, not equals, and removes only the first match; the cursor is
            // left on the element that followed it.
            if(currentElement() == o) { remove(); break; }
            nextElement();
        }
    }
    
    public int size() {
        return len;
    }
    
    /**
     * Allows access to the list as an enumeration object.
     */
    public Enumeration elements() {
        // The enumeration is independent of the cursor, so iterating it does not disturb reset and
        // nextElement.
        return new ListEnumeration(head);
    }
    
    private Link cursor() {
        if(pre == null) {
            return head;
        } else {
            return pre.next;
        }
    }
    
    class ListEnumeration implements Enumeration {
        
        private Link cursor;
        
        public ListEnumeration(Link l) {
            cursor = l;
        }
        
        public boolean hasMoreElements() {
            return cursor != null;
        }
        
        public Object nextElement() {
            if(cursor == null) {
                throw new NoSuchElementException();
            }
            Object result = cursor.data;
            cursor = cursor.next;
            return result;
        }
    }
    
    class Link {
        
        Object data;
        Link next;
        
        Link(Object data, Link next) {
            this.data = data;
            this.next = next;
        }
    }
}

// Local Variables:
// mode: java
// End:
