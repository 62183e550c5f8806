<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>CredentialsLibraryList</title></head>
<body>
<h1>CredentialsLibraryList</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
