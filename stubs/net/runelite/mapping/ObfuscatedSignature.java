// Stand-in for the outside annotation type of the same name, which no registry serves. It is inert:
// it holds only the elements that SceneRegion uses.
package net.runelite.mapping;

public @interface ObfuscatedSignature {
   String signature();

   String garbageValue();
}
