package com.tordafen.lp7;

/**
 * <p>
 * All classes implementing the LP7Visitable interface can be visited by an LP7Visitor.
 */
public interface LP7Visitable
{
	/**
	 * Let the visitor visit this object.
	 */
	public void visit(LP7Visitor v);
}
