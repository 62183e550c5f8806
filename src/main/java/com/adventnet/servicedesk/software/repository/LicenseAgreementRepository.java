package com.adventnet.servicedesk.software.repository;

public class LicenseAgreementRepository
{
}
