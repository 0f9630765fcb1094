/*
 * Orders AppStruct entries so that chained applications sort at the position of their parent,
 * while members of the same parent are ordered among themselves. Each entry is reduced to a key by
 * getOrderString: pkg under the default PACKAGE order, title under TITLE.
 */
package com.draritix.jpractice;

import java.util.Comparator;

public class AppStructComparator implements Comparator<AppStruct> {

	//comparator sorts using this
	enum OrderType {
		PACKAGE,	//sort using app package name
		TITLE		//sort using app title
	}
	
	private OrderType type = OrderType.PACKAGE;
	
	@Override
	public int compare(AppStruct a, AppStruct b) {

		int result = 0;
		String aComp = (a == null) ? null : getOrderString(a);
		String bComp = (b == null) ? null : getOrderString(b);
		
		if (a != null && b == null) {
			
			result = -1;
			
		} else if (a == null && b != null) {

			result = 1;
			
		} else if (a == null && b == null) {

			result = 0;
			
		} else {

			// When exactly one side has a parent, the parent's key stands in for that side; a
			// child of parent 'p.a' against a root 'p.b' compares 'p.a' with 'p.b', and a child
			// against its own root compares as 0.
			if (a.parent == null && b.parent == null) {
				
				result = aComp.compareTo( bComp );
				
			} else if (a.parent == null) {
				
				result = aComp.compareTo( getOrderString(b.parent) );
				
			} else if (b.parent == null) {

				AppStruct aParent = a.parent;
				String aParentComp = getOrderString(aParent);
				result = aParentComp.compareTo( bComp );
				
			} else {
				
				//both have a parent application, lets check group membership
				if (a.parent.equals( b.parent )) {

					//both belong to the same group, compare them directly
					result = aComp.compareTo(bComp);
					
				} else {

					aComp = getOrderString(a.parent);
					bComp = getOrderString(b.parent);
					
					//both have a parent but dont belong to the same group, compare parents
					result = aComp.compareTo(bComp);
				}
			}
		}
		
		return result;
	}
	
	private String getOrderString( AppStruct struct) {
		
		String result = null;
		
		if (type == OrderType.PACKAGE) {
		
			result = struct.pkg;
		}
		else {
			
			result = struct.title;
		}
		
		return result;
	}
}
