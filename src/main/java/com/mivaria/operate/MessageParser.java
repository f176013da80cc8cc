/*
 * Declares a protobuf parser for one message type, with overloads for each input source:
 * CodedInputStream, ByteString, a byte array or a slice of one, and InputStream, each optionally
 * with an ExtensionRegistryLite. The parseFrom methods are full parses, parsePartialFrom methods
 * are partial ones, and the delimited methods read a length-prefixed message from a stream. Every
 * method reports bad input through InvalidProtocolBufferException.
 */
package com.mivaria.operate;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;

/**
 * Abstract interface for parsing Protocol Messages.
 *
 * @param <MessageType> The type of message being parsed.
 */
public interface MessageParser<MessageType> {
    MessageType parseFrom(CodedInputStream input)
            throws InvalidProtocolBufferException;

    /**
     * The registry lists the extension fields the parser should recognize; the overloads without
     * it take no extensions into account.
     */
    MessageType parseFrom(
            CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    MessageType parseFrom(ByteString data)
            throws InvalidProtocolBufferException;

    MessageType parseFrom(
            ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    MessageType parseFrom(byte[] data)
            throws InvalidProtocolBufferException;

    /**
     * Only the len bytes starting at off are parsed; the rest of the array is ignored.
     */
    MessageType parseFrom(
            byte[] data, int off, int len)
            throws InvalidProtocolBufferException;

    MessageType parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    MessageType parseFrom(
            byte[] data, int off, int len,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    /**
     * No IOException is declared, so a failed stream read must reach callers as
     * InvalidProtocolBufferException or as an unchecked exception.
     */
    MessageType parseFrom(InputStream input)
            throws InvalidProtocolBufferException;

    MessageType parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    /**
     * By protobuf convention, partial methods skip the check that required fields are set, so they
     * can return a message that is missing them.
     */
    MessageType parsePartialFrom(CodedInputStream input)
            throws InvalidProtocolBufferException;

    MessageType parsePartialFrom(
            CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    MessageType parsePartialFrom(ByteString data)
            throws InvalidProtocolBufferException;

    MessageType parsePartialFrom(
            ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    MessageType parsePartialFrom(byte[] data)
            throws InvalidProtocolBufferException;

    MessageType parsePartialFrom(
            byte[] data, int off, int len)
            throws InvalidProtocolBufferException;

    MessageType parsePartialFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    MessageType parsePartialFrom(
            byte[] data, int off, int len,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    MessageType parsePartialFrom(InputStream input)
            throws InvalidProtocolBufferException;

    MessageType parsePartialFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    /**
     * Delimited methods read a varint length prefix and then only that many bytes, so several
     * messages can follow one another in one stream.
     */
    MessageType parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException;

    MessageType parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

    /**
     * Combines both behaviours: length-prefixed reading without the required-field check.
     */
    MessageType parseDelimitedPartialFrom(InputStream input)
            throws InvalidProtocolBufferException;

    MessageType parseDelimitedPartialFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException;

}
