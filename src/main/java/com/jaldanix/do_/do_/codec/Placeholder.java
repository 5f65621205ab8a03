/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.jaldanix.do_.do_.codec;

class Placeholder
{
}
