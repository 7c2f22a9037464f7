package com.brivivan.admin.displaytag;

/**
 * DisplayControlListDecorator
 * 
 * This class supports the decorator table functionality in Display/View for the Display views.
 *
 */
public class DisplayControlListDecorator extends ViewNavigatorListDecorator {
}
