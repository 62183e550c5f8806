package com.adventnet.servicedesk.setup.form;

public class EMailDefForm
{
}
