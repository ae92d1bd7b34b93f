// Stand-in for the outside annotation type of the same name, which no registry serves. It is inert:
// it holds only the element that SceneRegion uses.
package net.runelite.mapping;

public @interface ObfuscatedGetter {
   int intValue();
}
