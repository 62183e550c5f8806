package com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate;

public class CertificateUtil
{
}
