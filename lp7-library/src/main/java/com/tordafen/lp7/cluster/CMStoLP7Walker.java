/*
 * Supplies the explicit stack used to walk the signature tree without recursion; each Frame pairs
 * a tree node and its signature with an enumeration of pending child SignerInfos. The stack is a
 * static field, so all users share one stack.
 */
package com.tordafen.lp7.cluster;

import com.tordafen.lp7.LP7Signature;

import java.util.Enumeration;
import java.util.Stack;

class CMStoLP7Walker
{
	final static class Frame
	{
		SignatureTreeNode					lp7Node;
		LP7Signature						signature;
		Enumeration							children;
		
		Frame(
				SignatureTreeNode			lp7Node,
				LP7Signature				signature,
				Enumeration					children)
		{
			this.lp7Node = lp7Node;
			this.signature = signature;
			this.children = children;
		}
	
		Object nextChild()
		{
			return children.nextElement();
		}
	
		boolean hasNextChild()
		{
			return children.hasMoreElements();
		}
	}
	
	// State
	static Stack						stack = new Stack ();
	
	/**
	 * Wraps the arguments in a new Frame, pushes it and returns it.
	 */
	static Frame push(
		SignatureTreeNode				lp7Node,
		LP7Signature					signature,
		Enumeration						children)
	{
		Frame							frame = new Frame (lp7Node, signature, children);
		
		stack.push (frame);
		
		return frame;
	}
	
 }
