select name, cast(substr(name, 6, 2) as integer) as month, substr(name, 1, 4) as year
from (
 select strftime('%Y-%m', min(startDateTime), 'localtime') as name
 from (
  select jl.journeyId as journeyId, s.dateTime as startDateTime
  from {prefix}JourneyJourneyLeg jl
  join {prefix}JourneyLeg l on l.id = jl.journeyLegId
  join {prefix}PositionRecord s on s.id = l.startPosRecId
  join {prefix}PositionRecord e on e.id = l.endPosRecId
  union all
  select js.journeyId, s.dateTime
  from {prefix}JourneyJourneyStop js
  join {prefix}JourneyStop p on p.id = js.journeyStopId
  join {prefix}PositionRecord s on s.id = p.startPosRecId
  join {prefix}PositionRecord e on e.id = p.endPosRecId
 ) parts
 join {prefix}Journey j on j.id = parts.journeyId
 group by parts.journeyId
)
group by name
order by name
