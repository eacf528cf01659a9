package com.galmelio.fot2pdf.xml;

/**
 * This interface describes a class containing a Flow Object Tree. The implementing class must be created during initialization process.
 * Call is always standard, but the Constructor parameters may be varied. The current implementations supports non-SAX direct file access and SAX!
 * Currently only file based trees are supported, but you can ignore this in most cases.
 */


public interface FlowObjectTree
{
	/**
	 * Returns the root of the Flow Object Tree that was read, if any. If the tree was not allocated or could not be read,
	 * the returned thing is null. You can use this to determine errors.
	 * @return the root node of the Flow Object Tree that was read, or NULL if there is no such tree instance
	 */
        public xmlnode getRootNode();
        
        /**
         * Returns the number of nodes read (if the Flow Object Tree implementation supports this).
         * The order is similar to "reading order" of the data.
         * 
         * @return number of nodes in FOT (approximately - an XML-chunk is 1 node!)
         */
        public int getSumCount();
}
