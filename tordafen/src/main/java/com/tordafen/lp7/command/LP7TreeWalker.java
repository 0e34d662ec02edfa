package com.tordafen.lp7.command;

import com.tordafen.lp7.LP7SignatureTreeNode;

import java.util.Iterator;
import java.util.Stack;

/**
 * Internal tree walker helper.
 * push() puts a frame holding a node, its children iterator and a context
 * object on the shared stack below.
 */
class LP7TreeWalker {

    /**
     * A frame pairs a node with an iterator over its children and a caller-supplied context
     * object.
     */
    static final class Frame {
        private LP7SignatureTreeNode node;
        private Iterator childrenIterator;
        private Object object;

        Frame(LP7SignatureTreeNode node, Object object) {
            this.node = node;
            // The children iterator is taken once, at construction, so a frame walks its children
            // a single time.
            this.childrenIterator = node.children().iterator();
            this.object = object;
        }

        LP7SignatureTreeNode getNode() {
            return node;
        }

        Object getObject() {
            return object;
        }
        
        /**
         * Call hasNextChild first, because the iterator throws NoSuchElementException once the
         * children are exhausted.
         */
        Object nextChild() {
            return childrenIterator.next();
        }

        boolean hasNextChild() {
            return childrenIterator.hasNext();
        }
    }

    /**
     * A single static stack is shared by every caller. push never pops, so frames stay until a
     * caller removes them.
     */
    static Stack stack = new Stack();

    static Frame push(LP7SignatureTreeNode node, Object object) {
        Frame frame = new Frame(node, object);
        stack.push(frame);
        return frame;
    }
}
