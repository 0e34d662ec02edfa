package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7SignatureTreeNode;

import java.util.Iterator;
import java.util.Stack;

/**
 * The stack is static, so every walk in the JVM shares the same frames, and walks run one at a
 * time.
 */
class SignatureTreeWalker {
	static final class Frame {
		private LP7SignatureTreeNode node;
		private Iterator childrenIterator;

		Frame (LP7SignatureTreeNode node) {
			this.node = node;
			// The iterator is taken once here, so changing the children afterwards makes later
			// nextChild calls fail.
			this.childrenIterator = node.children().iterator();
		}

		LP7SignatureTreeNode getNode() {
			return node;
		}
		Object nextChild () {
			return childrenIterator.next();
		}
		boolean hasNextChild () {
			return childrenIterator.hasNext();
		}
	}

	static Stack stack = new Stack();

	static Frame push (LP7SignatureTreeNode node) {
		Frame frame = new Frame (node);
		stack.push (frame);
		return frame;
	}
}
