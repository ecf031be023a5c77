delete from {prefix}UploadRequest
where expenseLogId = {expenseLogId}
