// Stand-in for Minecraft's ClientPacketListener (1.20.1): present while the client is connected to a server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
