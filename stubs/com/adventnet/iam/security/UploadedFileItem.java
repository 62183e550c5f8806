// Stand-in for the outside library class com.adventnet.iam.security.UploadedFileItem.
package com.adventnet.iam.security;

public class UploadedFileItem
{
}
