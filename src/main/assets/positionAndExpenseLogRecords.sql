select kind, id, uploadDate, uploadName, startTimestamp, endTimestamp, recordCount, status
from (
 select 'Position' as kind, g.id as id,
 date(g.uploadDatetime, 'localtime') as uploadDate,
 case cast(strftime('%w', g.uploadDatetime, 'localtime') as integer)
  when 0 then 'Sunday' when 1 then 'Monday' when 2 then 'Tuesday' when 3 then 'Wednesday'
  when 4 then 'Thursday' when 5 then 'Friday' when 6 then 'Saturday' end as uploadName,
 (select cast(strftime('%s', min(dateTime)) as integer) from {prefix}PositionRecord where logId = g.id) as startTimestamp,
 (select cast(strftime('%s', max(dateTime)) as integer) from {prefix}PositionRecord where logId = g.id) as endTimestamp,
 (select count(*) from {prefix}PositionRecord where logId = g.id) as recordCount,
 case
  when g.uploadDatetime is not null then 2
  when exists (select 1 from {prefix}UploadRequest where posLogId = g.id) then 1
  when g.id = (select max(id) from {prefix}PositionLog where uploadDatetime is null and source = g.source) then 0
  else 1 end as status,
 ifnull(g.uploadDatetime, '9999-12-31 23:59:59') || ' Position ' || substr('0000000000' || g.id, -10) as uploadTimestamp
 from {prefix}PositionLog g
 union all
 select 'Expense', x.id,
 date(x.uploadDatetime, 'localtime'),
 case cast(strftime('%w', x.uploadDatetime, 'localtime') as integer)
  when 0 then 'Sunday' when 1 then 'Monday' when 2 then 'Tuesday' when 3 then 'Wednesday'
  when 4 then 'Thursday' when 5 then 'Friday' when 6 then 'Saturday' end,
 (select cast(strftime('%s', min(r.dateTime)) as integer) from {prefix}ExpenseLogRecord lr
  join {prefix}ExpenseRecord r on r.id = lr.expenseRecId where lr.expenseLogId = x.id),
 (select cast(strftime('%s', max(r.dateTime)) as integer) from {prefix}ExpenseLogRecord lr
  join {prefix}ExpenseRecord r on r.id = lr.expenseRecId where lr.expenseLogId = x.id),
 (select count(*) from {prefix}ExpenseLogRecord lr
  join {prefix}ExpenseRecord r on r.id = lr.expenseRecId where lr.expenseLogId = x.id),
 case
  when x.uploadDatetime is not null then 2
  when exists (select 1 from {prefix}UploadRequest where expenseLogId = x.id) then 1
  when x.id = (select max(id) from {prefix}ExpenseLog where uploadDatetime is null) then 0
  else 1 end,
 ifnull(x.uploadDatetime, '9999-12-31 23:59:59') || ' Expense ' || substr('0000000000' || x.id, -10)
 from {prefix}ExpenseLog x
)
{orderingTerm}
limit max({high} - {low} + 1, 0) offset {low}
