/*
 * Holds the fields for one share: title, description, image and link URLs, and a tag. They are
 * filled through setters that return the same object so calls can chain, and setImageAndLink sets
 * both URLs at once. Getters return the stored values, null when never set.
 */
package com.mivaria.operate;

public class ShareContent
{

    public String title;
    public String description;
    public String imageUrl;
    public String linkUrl;
    public String tag;

    public ShareContent setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public ShareContent setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public ShareContent setImageAndLink(String imageUrl, String linkUrl)
    {
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        return this;
    }

    public ShareContent setTag(String tag)
    {
        this.tag = tag;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getLinkUrl()
    {
        return linkUrl;
    }

    public String getTag()
    {
        return tag;
    }
}
