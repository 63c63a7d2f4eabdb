/*
 * Holds an outgoing message's image, game settings, phone number and text.
 */
package com.selnelia.huayumessenger.model;

import java.io.File;

public class HuayuMessage {
    String imageUri;
    File image;
    int gameType=2;
    int gameTime=100;
    int phoneNumber=(1<<30)-1;
    String textMessage;
}
