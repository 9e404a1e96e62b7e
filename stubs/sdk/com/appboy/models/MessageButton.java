// Stand-in for Appboy (a messaging service): a button of an in-app message.
package com.appboy.models;

public class MessageButton
{
}
