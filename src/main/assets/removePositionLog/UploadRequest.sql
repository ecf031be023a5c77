delete from {prefix}UploadRequest
where posLogId = {posLogId}
