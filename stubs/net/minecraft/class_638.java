// Stand-in for Minecraft 1.21.1's ClientWorld (class_638): the game has one while the client is in a world.
package net.minecraft;

public class class_638 {
}
